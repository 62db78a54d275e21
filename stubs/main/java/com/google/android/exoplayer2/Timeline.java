// Stand-in for ExoPlayer 2.9, which the registry does not serve: a timeline of the one window that an HLS video on demand has.
package com.google.android.exoplayer2;

public class Timeline {
    private final long durationMs;

    public Timeline(long durationMs) {
        this.durationMs = durationMs;
    }

    public Window getWindow(int windowIndex, Window window) {
        window.durationMs = durationMs;
        return window;
    }

    public static final class Window {
        private long durationMs = C.TIME_UNSET;

        public long getDurationMs() {
            return durationMs;
        }

        /** A video on demand's window starts with its period. */
        public long getPositionInFirstPeriodMs() {
            return 0;
        }
    }
}
