// Stand-in for ActionBar-PullToRefresh's Options: the share of the layout's height a pull must
// cover to start a refresh.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {
    final float scrollDistance;

    private Options(float scrollDistance) {
        this.scrollDistance = scrollDistance;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private float scrollDistance = 0.5f;

        public Builder scrollDistance(float scrollDistance) {
            this.scrollDistance = scrollDistance;
            return this;
        }

        public Options build() {
            return new Options(scrollDistance);
        }
    }
}
