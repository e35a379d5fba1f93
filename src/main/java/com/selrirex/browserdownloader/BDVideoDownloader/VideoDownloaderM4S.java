/*
 * Downloads a segmented video described by a JSON manifest and joins it into one output file.
 * doInBackground fetches the manifest text, parses it as a JSON object, opens the output stream
 * and hands both to downloadSegments for the "video" entry. downloadSegments writes that entry's
 * base64 init segment first, then each listed segment in order. It builds every segment URL from
 * the manifest location and the two base_url fields, and publishes per-segment progress that
 * onProgressUpdate shows in the dialog and notification. Both methods return null on completion or
 * cancellation and an error string otherwise.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrirex.browserdownloader.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloaderM4S extends VideoDownloader {
    public VideoDownloaderM4S(Context c, Dialog d, String outputFolder, String outFileName) {
        super(c, d, outputFolder, outFileName);
    }

    /**
     * Returns null when all segments are written or the task is cancelled, or else the HTTP status
     * text of the first failing segment; JSON and I/O errors propagate to the caller. index names
     * the manifest array whose first element is used.
     */
    protected String downloadSegments(OutputStream fileOutput, JSONObject jsonObject, String mainUrl, String index) throws JSONException, IOException {
        HttpURLConnection urlFragmentConnection;
        // A missing key throws JSONException here and in the lookups below, before any byte is
        // written.
        String base_url = jsonObject.getString("base_url");

        JSONObject source = (JSONObject) jsonObject.getJSONArray(index).get(0);
        String init_segment = source.getString("init_segment");
        String base_url2 = source.getString("base_url");
        // URLs are built by plain string joining with no path normalization: a manifest directory
        // ending in /v/, base_url x/, inner base_url y/ and segment url 1.m4s give a URL ending in
        // /v/x/y/1.m4s.
        String base_url_index = mainUrl + base_url + base_url2;
        JSONArray segments = source.getJSONArray("segments");
        int total_files = segments.length();
        if (total_files > 0) {
            // The init segment is written only when at least one media segment exists, and always
            // ahead of them, so the output starts with it.
            byte[] init_segment_decoded = Base64.decode(init_segment, Base64.DEFAULT);
            fileOutput.write(init_segment_decoded, 0, init_segment_decoded.length);
            for (int i = 0; i < total_files; i++) {
                JSONObject fragment = (JSONObject) segments.get(i);
                String fragment_name = fragment.getString("url");
                String surlFragment = base_url_index + fragment_name;

                URL urlFragment = new URL(surlFragment);
                urlFragmentConnection = (HttpURLConnection) urlFragment.openConnection();
                urlFragmentConnection.connect();

                // Only 200 is accepted, whereas the M3U8 downloader also takes 206; on failure the
                // bytes already written stay in the output.
                if (urlFragmentConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String status = "Server returned HTTP " + urlFragmentConnection.getResponseCode()
                            + " " + urlFragmentConnection.getResponseMessage();
                    urlFragmentConnection.disconnect();
                    return status;
                }

                // The length is -1 when unknown; then this segment publishes no progress but is
                // still copied.
                int fileLength = urlFragmentConnection.getContentLength();
                InputStream inputStreamFragment = urlFragmentConnection.getInputStream();
                try {
                    byte data[] = new byte[16384];
                    long total = 0;
                    int count;
                    while ((count = inputStreamFragment.read(data)) != -1) {
                        if (isCancelled()) {
                            inputStreamFragment.close();
                            return null;
                        }
                        total += count;
                        if (fileLength > 0) {
                            // The byte percent is computed in long: 4096 of 16384 bytes gives 25.
                            int progress = (int) (total * 100 / fileLength);
                            // The one-based segment number i + 1 is used here, so the last
                            // segment reports total of total.
                            publishProgress(new VideoDownloaderProgressData(total_files, i + 1, i + 1, progress, outFileName, fragment_name));
                        }
                        // Each segment is appended to the same stream right after the previous
                        // one.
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
            }
        }
        return null;
    }
    @Override
    protected String doInBackground(String... sUrl) {
        OutputStream fileOutput = null;
        InputStream inputStream = null;
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();

            // readLine drops line breaks, so the manifest lines are joined without separators
            // before parsing.
            StringBuffer output = new StringBuffer();

            // read the JSON manifest
            inputStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                output.append(line);
            }
            String sContent = output.toString();
            // An empty body writes nothing and ends with null.
            if (!sContent.equals("")) {
                // The prefix keeps the trailing slash, so a manifest URL ending in /v/m.json gives
                // a prefix ending in /v/, which downloadSegments joins with the base_url fields.
                String mainUrl = sUrl[0].substring(0, sUrl[0].lastIndexOf("/")+1);

                try {
                    JSONObject jsonObject = new JSONObject(sContent);
                    // The output is opened only after the manifest parses as JSON.
                    fileOutput = getOutputStream();

                    // Only the video array is fetched; no other array in the manifest is read.
                    String index = "video";
                    String error = downloadSegments(fileOutput, jsonObject, mainUrl, index);
                    if (error != null){
                        return error;
                    }
                } catch (JSONException e) {
                    return e.toString();
                }

            }
        } catch (Exception e) {
            return e.toString();
        } finally {
            // Errors while closing are ignored, and the manifest connection is disconnected last,
            // even after a returned error.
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

            // Integer division of the one-based number: item 1 of 4 shows 25%, and 4 of 4 shows
            // 100%.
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

        // The notification gets the file-based percent whether or not the dialog is shown; the
        // total is nonzero because progress is only published within a non-empty segment loop.
        int notification_percent = (data.getCurrentFile()*100)/data.getTotalFiles();
        mProgressNotification.downloadProgress(100, notification_percent);
    }
}
