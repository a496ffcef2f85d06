/*
 * Formats a duration in seconds as h:mm:ss, or m:ss when under an hour.
 */
package com.lanrarix.android.app.util;

import java.text.DecimalFormat;

public class TimeStrings {
    
    private static final DecimalFormat df1 = new DecimalFormat("##");
    private static final DecimalFormat df2 = new DecimalFormat("00");
    
    /**
     * convert duration to human displayable
     * @param durationInSec long
     * @return String
     */
    public static String durationToTimeString(long durationInSec) {
        // The float math truncates toward zero; e.g. 3725 gives hours 1, mins (3725 % 3600) / 60 =
        // 1, sec 5, so "1:01:05".
        int hours = (int)((float)durationInSec / 3600F);
        int mins = (int)(((float)durationInSec % 3600F) / 60F);
        int sec = (int)((float)durationInSec % 60F);
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(df1.format(hours));
            sb.append(':');
            sb.append(df2.format(mins));
            sb.append(':');
        } else {
            // Minutes use df1, so 65 seconds prints "1:05" with no leading zero.
            sb.append(df1.format(mins));
            sb.append(':');
        }
        sb.append(df2.format(sec));
        return sb.toString();
    }
}
