/*
 * Hosts SettingFragment as the whole screen and, on leaving, reports through IntentUnit whether
 * the fragment changed the database or shared preferences. The back key and the action-bar home
 * item both leave through backToBrowserActivity. If onStop has run before, it also starts
 * BrowserActivity before finishing. onActivityResult passes picked files to import tasks by
 * request code and copies a database-change flag from a returning result.
 */
package com.selrirex.browserdownloader.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.selrirex.browserdownloader.Fragment.SettingFragment;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Task.ImportBookmarksTask;
import com.selrirex.browserdownloader.Task.ImportWhitelistTask;
import com.selrirex.browserdownloader.Unit.IntentUnit;
import com.selrirex.browserdownloader.View.BDToast;

public class SettingActivity extends BaseActivity {

    /**
     * Created in onCreate; every later method uses it without a null check.
     */
    private SettingFragment fragment;
    /**
     * Despite the name, this is set only by onStop, so it is true once the activity has stopped at
     * least once, and it is never reset.
     */
    private boolean homeWasClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        fragment = new SettingFragment();
        // commitAllowingStateLoss does not throw if the state has already been saved, at the cost
        // of the transaction possibly being lost on restore.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both branches report the same two change flags. The only difference is that a previously
     * stopped activity also launches BrowserActivity before finishing.
     */
    private void backToBrowserActivity() {
        if (!homeWasClicked) {
            IntentUnit.setDBChange(fragment.isDBChange());
            IntentUnit.setSPChange(fragment.isSPChange());
        } else {
            IntentUnit.setDBChange(fragment.isDBChange());
            IntentUnit.setSPChange(fragment.isSPChange());
            startActivity(new Intent(this, BrowserActivity.class));
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backToBrowserActivity();
        }
        // Every menu item is reported as handled, including ones other than home.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToBrowserActivity();
            return true;
        }
        // Keys other than back return false without calling super, so they are left unhandled
        // here.
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        homeWasClicked = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 256: bookmark file chosen
        if (requestCode == 256) {
            // A cancelled pick or a result without a URI shows the import-failed toast instead of
            // starting a task.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                new ImportBookmarksTask(fragment, uri).execute();
            } else
                BDToast.show(SettingActivity.this, R.string.toast_import_bookmarks_failed);
        // 259: whitelist file chosen
        } else if (requestCode == 259) {
            // Same checks as the bookmark import, but for a whitelist file.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                new ImportWhitelistTask(fragment, uri).execute();
            } else
                BDToast.show(SettingActivity.this, R.string.toast_import_whitelist_failed);
        // 260: result that may report a database change
        } else if(requestCode == 260) {
            // A missing DB_CHANGE extra or a non-OK result leaves the fragment's flag unchanged.
            // Otherwise the value, true or false, overwrites it and is later reported by
            // backToBrowserActivity.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("DB_CHANGE")) {
                fragment.setDBChange(data.getBooleanExtra("DB_CHANGE", false));
            }
        }
    }
}
