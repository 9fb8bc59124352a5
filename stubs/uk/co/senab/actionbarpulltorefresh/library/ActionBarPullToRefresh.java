// Stand-in for ActionBar-PullToRefresh's setup entry: from(activity) gives a builder that sets up
// a PullToRefreshLayout with its options, pullable children and listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    /**
     * The activity is ignored here, unlike the library, which uses it to add the pull-to-refresh
     * header to the activity's window.
     */
    public static SetupBuilder from(Activity activity) {
        return new SetupBuilder();
    }

    public static class SetupBuilder {
        private Options options = Options.create().build();
        private boolean allChildrenPullable;
        private OnRefreshListener listener;

        public SetupBuilder options(Options options) {
            this.options = options;
            return this;
        }

        public SetupBuilder allChildrenArePullable() {
            this.allChildrenPullable = true;
            return this;
        }

        public SetupBuilder listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(options, allChildrenPullable, listener);
        }
    }
}
