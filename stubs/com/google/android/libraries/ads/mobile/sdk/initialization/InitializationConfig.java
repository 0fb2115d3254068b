// Stand-in for the Google Mobile Ads next-generation SDK (served by no registry here): an ad
// service, so a plain stand-in that fetches and shows nothing and lets the app run its own paths.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public class InitializationConfig {

    private final String applicationId;

    private InitializationConfig(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        /** There is no crash reporting to disable. */
        public Builder disableSdkCrashReporting() {
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(applicationId);
        }
    }
}
