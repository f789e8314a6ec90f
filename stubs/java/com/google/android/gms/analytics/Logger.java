/* Stand-in for Google Analytics' Logger (analytics service, not served): the log level is accepted and ignored. */
package com.google.android.gms.analytics;

public class Logger {
    public void setLogLevel(int level) {
    }

    public static final class LogLevel {
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }
}
