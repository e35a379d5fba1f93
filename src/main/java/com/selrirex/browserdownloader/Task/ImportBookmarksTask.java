/*
 * Reads a bookmarks HTML file from a content URI on a background thread and collects a title and
 * url row for each link. It then appends all rows to the bookmarks table in one transaction. The
 * returned count picks the toast, and a success also sets the fragment's dbChange flag.
 */
package com.selrirex.browserdownloader.Task;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import com.selrirex.browserdownloader.Database.RecordDatabase;
import com.selrirex.browserdownloader.Fragment.SettingFragment;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.View.BDToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Imports the links of a browser's bookmarks HTML export: one <A HREF="url">title</A> each. */
public class ImportBookmarksTask extends AsyncTask<Void, Void, Integer> {
    private static final Pattern LINK = Pattern.compile(
            "<A\\s[^>]*HREF=\"([^\"]*)\"[^>]*>(.*?)</A>", Pattern.CASE_INSENSITIVE);
    private final SettingFragment fragment;
    private final Context context;
    private final Uri uri;

    public ImportBookmarksTask(SettingFragment fragment, Uri uri) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.uri = uri;
    }

    /** The number of bookmarks imported, or -1 when the file cannot be read. */
    @Override
    protected Integer doInBackground(Void... params) {
        List<ContentValues> rows = new ArrayList<>();
        // A missing file throws FileNotFoundException, which is an IOException, so it also yields
        // -1.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(uri)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = LINK.matcher(line);
                while (matcher.find()) {
                    ContentValues row = new ContentValues();
                    row.put("title", Html.fromHtml(matcher.group(2)).toString());
                    row.put("url", Html.fromHtml(matcher.group(1)).toString());
                    rows.add(row);
                }
            }
        } catch (IOException e) {
            return -1;
        }
        // The table is written only after the whole file has been read. Rows are appended with no
        // check against existing ones, so importing the same file twice doubles them.
        RecordDatabase database = new RecordDatabase(context);
        database.insert(RecordDatabase.TABLE_BOOKMARKS, rows);
        database.close();
        return rows.size();
    }

    @Override
    protected void onPostExecute(Integer count) {
        // -1 is the only negative value doInBackground returns, so this branch means the read
        // failed.
        if (count < 0) {
            BDToast.show(context, R.string.toast_import_bookmarks_failed);
            return;
        }
        fragment.setDBChange(true);
        BDToast.show(context, context.getString(R.string.toast_import_bookmarks_successful, count));
    }
}
