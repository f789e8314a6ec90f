/* Stand-in for Google Analytics' Logger (analytics service, not served): only keeps the log level it is given. */
package com.google.android.gms.analytics;

public class Logger {
    private volatile int logLevel = LogLevel.WARNING;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public static final class LogLevel {
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }
}
