/*
 * Reads a text file from a content URI in the background and turns each nonblank line into a
 * domain row. All rows are appended to the whitelist table in one transaction. The returned count
 * picks the toast, and a success sets the fragment's dbChange flag.
 */
package com.selrirex.browserdownloader.Task;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.selrirex.browserdownloader.Database.RecordDatabase;
import com.selrirex.browserdownloader.Fragment.SettingFragment;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.View.BDToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Imports a whitelist text file: one domain a line, blank lines skipped. */
public class ImportWhitelistTask extends AsyncTask<Void, Void, Integer> {
    private final SettingFragment fragment;
    private final Context context;
    private final Uri uri;

    public ImportWhitelistTask(SettingFragment fragment, Uri uri) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.uri = uri;
    }

    /** The number of domains imported, or -1 when the file cannot be read. */
    @Override
    protected Integer doInBackground(Void... params) {
        List<ContentValues> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(uri)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                ContentValues row = new ContentValues();
                // Stored trimmed, so "  example.org " becomes example.org; lines are not
                // deduplicated against the table.
                row.put("domain", line.trim());
                rows.add(row);
            }
        } catch (IOException e) {
            // A read failure returns before the database is opened, so nothing is written.
            return -1;
        }
        RecordDatabase database = new RecordDatabase(context);
        database.insert(RecordDatabase.TABLE_WHITELIST, rows);
        database.close();
        return rows.size();
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (count < 0) {
            BDToast.show(context, R.string.toast_import_whitelist_failed);
            return;
        }
        fragment.setDBChange(true);
        BDToast.show(context, context.getString(R.string.toast_import_whitelist_successful, count));
    }
}
