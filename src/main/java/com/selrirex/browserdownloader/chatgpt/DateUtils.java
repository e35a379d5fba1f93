package com.selrirex.browserdownloader.chatgpt;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats a message's time and date in the default locale.
 */
public class DateUtils {

    public static String formatDateTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }

    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }
}
