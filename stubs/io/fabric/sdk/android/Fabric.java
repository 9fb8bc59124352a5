// Stand-in for Fabric, the kit host of the crash-report service: keeps the kits it was set up with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;

    private final Context context;
    private final boolean debuggable;
    private final List<Object> kits;

    private Fabric(Context context, boolean debuggable, List<Object> kits) {
        this.context = context;
        this.debuggable = debuggable;
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        // This only stores the instance and never starts the kits, unlike Fabric, which
        // initializes each kit it is given.
        instance = fabric;
        return instance;
    }

    public static class Builder {
        private final Context context;
        private boolean debuggable;
        private List<Object> kits;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Builder kits(Object... kits) {
            this.kits = Arrays.asList(kits);
            return this;
        }

        public Fabric build() {
            return new Fabric(context, debuggable, kits);
        }
    }
}
