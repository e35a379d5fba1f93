/*
 * Builds the settings screen from preference_setting and routes its two import entries to a system
 * file picker. The request code tells the host activity which kind of file came back. The fragment
 * listens to the shared preferences from onCreate to onDestroy and marks any change in spChange.
 * dbChange is set from outside, by the import tasks after a successful import.
 */
package com.selrirex.browserdownloader.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.selrirex.browserdownloader.R;

/** Search engine, language and the bookmarks (256) / whitelist (259) imports. */
public class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private boolean spChange = false;
    private boolean dbChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_setting);
        findPreference(getString(R.string.sp_import_bookmarks)).setOnPreferenceClickListener(preference -> pickFile(256));
        findPreference(getString(R.string.sp_import_whitelist)).setOnPreferenceClickListener(preference -> pickFile(259));
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /** SettingActivity.onActivityResult gets the chosen file. */
    private boolean pickFile(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        getActivity().startActivityForResult(intent, requestCode);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key sets the flag, and nothing here clears it.
        spChange = true;
    }

    public boolean isSPChange() {
        return spChange;
    }

    public boolean isDBChange() {
        return dbChange;
    }

    public void setDBChange(boolean dbChange) {
        this.dbChange = dbChange;
    }
}
