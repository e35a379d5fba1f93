/*
 * Gives subclasses the shared frame of a video download run as an AsyncTask. onPreExecute shows
 * the caller's dialog and a notification at 0 of 100, the subclass's doInBackground writes the
 * file through getOutputStream, and onPostExecute reports the String it returned. A null result is
 * a success: it brings a toast, a saved-videos count increment broadcast under
 * VIDEOS_COUNT_ACTION, and a done notification. Any other string goes into the error toast, and
 * the notification is marked failed.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.VideosUnit;
import com.selrirex.browserdownloader.View.BDToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the video downloads: shows the progress dialog and notification while the subclass
 * downloads into outputFolder/outFileName, then reports the result (null is success, a text the
 * error).
 */
public abstract class VideoDownloader extends AsyncTask<String, VideoDownloaderProgressData, String> {
    public static final String VIDEOS_COUNT_ACTION = "com.selrirex.browserdownloader.VIDEOS_COUNT";

    protected Context context;
    protected Dialog mProgressDialog;
    /**
     * True only between onPreExecute showing a non-null dialog and onPostExecute.
     */
    protected boolean isProgressDialogVisible = false;
    protected VideoDownloaderNotification mProgressNotification;
    protected String outputFolder;
    protected String outFileName;

    public VideoDownloader(Context c, Dialog d, String outputFolder, String outFileName) {
        context = c;
        mProgressDialog = d;
        this.outputFolder = outputFolder;
        this.outFileName = outFileName;
        mProgressNotification = new VideoDownloaderNotification(c, outFileName);
    }

    /**
     * Creates the folder when needed; an existing file of the same name is truncated and
     * overwritten.
     */
    protected OutputStream getOutputStream() throws IOException {
        File folder = new File(outputFolder);
        folder.mkdirs();
        return new FileOutputStream(new File(folder, outFileName));
    }

    @Override
    protected void onPreExecute() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
            isProgressDialogVisible = true;
        }
        mProgressNotification.downloadProgress(100, 0);
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog may be null, but the visibility flag is reset either way.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        isProgressDialogVisible = false;
        if (result == null) {
            BDToast.show(context, R.string.video_download_done);
            int newCount = VideosUnit.incVUCAndSendMessage(context, 1);
            // The count returned by the increment is sent again under this class's action.
            VideosUnit.sendVUCMessage(context, VIDEOS_COUNT_ACTION, newCount);
            mProgressNotification.done();
        } else {
            BDToast.show(context, context.getString(R.string.video_download_error, result));
            mProgressNotification.failed();
        }
    }
}
