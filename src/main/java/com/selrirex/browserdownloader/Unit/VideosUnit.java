/*
 * Keeps a running count of downloaded videos in the default SharedPreferences and announces count
 * changes and per-URL download progress through in-process LocalBroadcastManager intents. Writing
 * and broadcasting are separate calls, so a caller updates the count first and then passes the
 * returned total to sendVUCMessage.
 */
package com.selrirex.browserdownloader.Unit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class VideosUnit
{
    public static final String VU_VIDEOSCOUNT_KEY = "vu_videoscount";
    public static final String VU_DOWNLOADPROGRESS_KEY = "vu_downloadprogress";
    public static final String VU_DOWNLOADPROGRESS_URL = "vu_downloadprogress_url";
    public static final String VU_DOWNLOADPROGRESS_P = "vu_downloadprogress_p";

    /**
     * Adds videosdownloaded to the stored total and returns the result; with 7 stored and 2
     * passed, 9 is written and returned. commit blocks until the write finishes, and a negative
     * argument lowers the count.
     */
    public static int incVUCAndSendMessage(Context context, int videosdownloaded) //сумма
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int newvc = sp.getInt(VU_VIDEOSCOUNT_KEY, 0); //читаем старый счетчик
        newvc += videosdownloaded; //прибавляем
        sp.edit().putInt(VU_VIDEOSCOUNT_KEY, newvc).commit(); //пишем новый счетчик

        return newvc;
    }

    /**
     * action is the broadcast action that receivers register for; the count is sent under
     * VU_VIDEOSCOUNT_KEY.
     */
    public static void sendVUCMessage(Context context, String action, int newvc)
    {
        //передаем изменения в другие части приложения

        Intent intent = new Intent(action);
        intent.putExtra(VU_VIDEOSCOUNT_KEY, newvc);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static int readVUC(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(VU_VIDEOSCOUNT_KEY, 0); //читаем счетчик
    }

    public static void setVUC(Context context, int ncnt)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(VU_VIDEOSCOUNT_KEY, ncnt).commit(); //пишем счетчик
    }

    /**
     * Receivers registered for action read the URL and the progress value from the two
     * VU_DOWNLOADPROGRESS_ extras; nothing is stored.
     */
    public static void sendVUCProgressMessage(Context context, String action, String url, int progress)
    {
        //передаем изменения в другие части приложения

        Intent intent = new Intent(action);
        intent.putExtra(VU_DOWNLOADPROGRESS_URL, url);
        intent.putExtra(VU_DOWNLOADPROGRESS_P, progress);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
