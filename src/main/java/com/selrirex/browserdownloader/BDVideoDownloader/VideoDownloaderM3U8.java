/*
 * Downloads a media playlist and joins its segments into one output file. doInBackground fetches
 * the playlist and parses it leniently with the m3u8 parser. It resolves each track URI against
 * the playlist's directory or host, then streams every segment in playlist order into the single
 * stream from getOutputStream. While each segment is read it publishes progress carrying the
 * segment count, the one-based segment number and the byte percent, and onProgressUpdate shows
 * this in the dialog and notification. The task returns null on completion or cancellation, or a
 * status or exception string on failure.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrirex.browserdownloader.R;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.TrackData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

public class VideoDownloaderM3U8 extends VideoDownloader {
    public VideoDownloaderM3U8(Context c, Dialog d, String outputFolder, String outFileName) {
        super(c, d, outputFolder, outFileName);
    }

    @Override
    protected String doInBackground(String... sUrl) {
        int current_file = 1;
        OutputStream fileOutput = null;
        InputStream inputStream = null;
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            // The playlist URL itself is sent as Referer; each segment request below sends its own
            // URL the same way.
            connection.setRequestProperty("Referer", sUrl[0]);
            connection.connect();
            // Only 200 is accepted for the playlist; any other code ends the task with that status
            // text before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();

            inputStream = connection.getInputStream();
            PlaylistParser parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);
            List<TrackData> srcSegments = parser.parse().getMediaPlaylist().getTracks();
            int total_files = srcSegments.size();

            // An empty track list skips all downloading, so no output stream is opened and the
            // method returns null.
            if (total_files > 0) {
                fileOutput = getOutputStream();

                // The directory of the playlist URL is the text before the last slash, with the
                // slash put back: a URL ending in /a/list.m3u8 gives a prefix ending in /a/.
                String mainUrl = sUrl[0].substring(0, sUrl[0].lastIndexOf("/"));
                if (!mainUrl.endsWith("/")) {
                    mainUrl += "/";
                }
                for (TrackData segment : srcSegments) {
                    HttpURLConnection urlFragmentConnection = null;
                    String surlFragment = segment.getUri();
                    // URIs that already hold the prefix, start with a slash or carry an http or
                    // https scheme are kept; any other is taken as relative to the playlist
                    // directory, so seg1.ts becomes the prefix followed by seg1.ts.
                    if (surlFragment.contains(mainUrl) || surlFragment.startsWith("/") || surlFragment.startsWith("http://") || surlFragment.startsWith("https://")) {
                        // already absolute or host-relative
                    } else {
                        surlFragment = mainUrl + surlFragment;
                    }
                    // A host-relative URI such as /b/seg1.ts is joined to the scheme and authority
                    // parsed from the prefix, dropping the playlist's own path.
                    if (surlFragment.startsWith("/")) {
                        URI uri = new URI(mainUrl);
                        String domain = uri.getScheme() + "://" + uri.getAuthority();
                        surlFragment = domain + surlFragment;
                    }

                    // Used only as the segment label in progress updates.
                    String fragment_name = URLUtil.guessFileName(surlFragment, null, null);

                    URL urlFragment = new URL(surlFragment);
                    urlFragmentConnection = (HttpURLConnection) urlFragment.openConnection();
                    urlFragmentConnection.setRequestProperty("Referer", surlFragment);
                    urlFragmentConnection.connect();

                    // Both 200 and 206 are accepted; any other code disconnects and returns the
                    // status text, and bytes already written stay in the output.
                    if (urlFragmentConnection.getResponseCode() != HttpURLConnection.HTTP_OK && urlFragmentConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        String status = "Server returned HTTP " + urlFragmentConnection.getResponseCode()
                                + " " + urlFragmentConnection.getResponseMessage();
                        urlFragmentConnection.disconnect();
                        return status;
                    }

                    // The content length is -1 when the server does not send it; then this segment
                    // publishes no progress, though its bytes are still copied.
                    int fileLength = urlFragmentConnection.getContentLength();
                    InputStream inputStreamFragment = urlFragmentConnection.getInputStream();
                    try {
                        byte data[] = new byte[16384];
                        long total = 0;
                        int count;
                        while ((count = inputStreamFragment.read(data)) != -1) {
                            // Cancellation is checked once per read and returns null; the finally
                            // clauses still close the streams and disconnect.
                            if (isCancelled()) {
                                inputStreamFragment.close();
                                return null;
                            }
                            total += count;
                            if (fileLength > 0) {
                                // The byte percent for the current segment is computed in long, so
                                // large segments do not overflow: 8192 of 16384 bytes gives 50.
                                int progress = (int) (total * 100 / fileLength);
                                publishProgress(new VideoDownloaderProgressData(total_files, current_file, current_file, progress, outFileName, fragment_name));
                            }
                            // Bytes from every segment go to the same stream in playlist order, so
                            // the output is their plain concatenation.
                            fileOutput.write(data, 0, count);
                        }
                    } finally {
                        if (inputStreamFragment != null) {
                            try {
                                inputStreamFragment.close();
                            } catch (IOException ignored) {
                            }
                        }

                        urlFragmentConnection.disconnect();
                    }
                    // The counter starts at 1, so the first segment reports 1 of total and the
                    // last reports total of total.
                    current_file++;
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed segment URI or a parser error, becomes the
            // returned status string.
            return e.toString();
        } finally {
            // Errors while closing are ignored, and the playlist connection is disconnected last,
            // even after an early return.
            try {
                if (fileOutput != null)
                    fileOutput.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {
        // Only the first payload is read; each publishProgress call sends one.
        VideoDownloaderProgressData data = progress[0];
        if (isProgressDialogVisible && mProgressDialog != null) {
            TextView textViewOutFile = mProgressDialog.findViewById(R.id.textViewOutFile);
            TextView textViewCurrentFragment = mProgressDialog.findViewById(R.id.textViewCurrentFragment);
            TextView textViewFragments = mProgressDialog.findViewById(R.id.textViewFragments);
            TextView totalProgressPercent = mProgressDialog.findViewById(R.id.totalProgressPercent);
            TextView totalProgressCount = mProgressDialog.findViewById(R.id.totalProgressCount);
            ProgressBar progressBarTotal = mProgressDialog.findViewById(R.id.progressBarTotal);
            ProgressBar progressBarCurrentFragment = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);

            textViewOutFile.setText(data.getOutFileName());
            textViewCurrentFragment.setText(data.getCurrentFragmentName());
            textViewFragments.setText(" (" + data.getCurrentFile() + "/" + data.getTotalFiles() + ")");

            // The file-based percent uses integer division, so segment 3 of 4 shows 75%; the total
            // is never zero here, since progress is only published inside a non-empty track loop.
            int percent = (data.getCurrentFile()*100)/data.getTotalFiles();
            String percentText = percent + "%";
            String countText = data.getCurrentFile() + "/" + data.getTotalFiles();
            totalProgressPercent.setText(percentText);
            totalProgressCount.setText(countText);

            progressBarTotal.setMax(data.getTotalFiles());
            progressBarTotal.setProgress(data.getCurrentFile());

            progressBarCurrentFragment.setMax(100);
            progressBarCurrentFragment.setProgress(data.getCurrentFragmentProgress());
        }

        // The notification is updated whether or not the dialog is visible, using the same
        // file-based percent.
        int notification_percent = (data.getCurrentFile()*100)/data.getTotalFiles();
        mProgressNotification.downloadProgress(100, notification_percent);
    }
}
