package com.dortenia.mediacenter.core.util;

public class TimeUtils {
    /** @return the time as H:MM:SS */
    public static String convertToRealTime(int millis) {
        // Drops the fraction of a second: 3725999 gives 1:02:05, and hours do not wrap at 24.
        int seconds = millis / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Reads H:MM:SS with an optional fraction of a second; 0 where it does not parse. */
    public static int convertRealTimeToInt(String realTime) {
        try {
            String[] parts = realTime.trim().split(":");
            // "0:01:02.5" gives 62500; a missing part or bad number gives 0.
            return (int) Math.round((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2])) * 1000);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
