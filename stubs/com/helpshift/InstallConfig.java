package com.helpshift;

/**
 * Stand-in for Helpshift's install options.
 */
public class InstallConfig {
    public final int screenOrientation;
    public final boolean enableInAppNotification;

    private InstallConfig(Builder builder) {
        screenOrientation = builder.screenOrientation;
        enableInAppNotification = builder.enableInAppNotification;
    }

    public static class Builder {
        private int screenOrientation;
        private boolean enableInAppNotification;

        public Builder setScreenOrientation(int orientation) {
            screenOrientation = orientation;
            return this;
        }

        public Builder setEnableInAppNotification(boolean enable) {
            enableInAppNotification = enable;
            return this;
        }

        public InstallConfig build() {
            return new InstallConfig(this);
        }
    }
}
