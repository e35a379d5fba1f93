/*
 * Drives the settings screen under Robolectric and checks what leaves it. File imports land in the
 * record database. Preference edits and database changes are raised as flags on the fragment, and
 * the back key or the home item copies them into IntentUnit for the browser to act on. setUp
 * resets the static IntentUnit flags and makes AsyncTask work run inline, so each import finishes
 * inside importFile. importFile and write answer an import's file request with a content uri, and
 * rows reads a query back as text.
 */
package com.selrirex.browserdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Activity.SettingActivity;
import com.selrirex.browserdownloader.Database.RecordDatabase;
import com.selrirex.browserdownloader.Fragment.SettingFragment;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.Unit.IntentUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<SettingActivity> settings;
    private SettingFragment fragment;

    @Before
    public void setUp() {
        // IntentUnit flags are static and outlive each test, so they are cleared before the
        // activity is built.
        IntentUnit.setSPChange(false);
        IntentUnit.setDBChange(false);
        // Runs AsyncTask bodies on the calling thread, so an import's background work is done by
        // the time importFile idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // The settings fragment is placed in the activity's content view, so it is found by that
        // id.
        fragment = (SettingFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks an import preference and answers its file pick with the uri. */
    private void importFile(int key, Uri uri) {
        Preference preference = fragment.findPreference(context.getString(key));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowActivity shadow = shadowOf(settings.get());
        // The request code the preference used is read from the intent it started, so
        // callOnActivityResult routes the reply to the same handler.
        int requestCode = shadow.getNextStartedActivityForResult().requestCode;
        shadow.callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        // Results such as toasts are posted to the main looper; idling runs them before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Writes the file and hands it over as the system picker does: as a content uri. */
    private Uri write(String name, String text) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (Writer writer = new FileWriter(file)) {
            writer.write(text);
        }
        // "%3A" is the percent-encoded colon of the document id, so the uri ends in primary:name.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
        // The shadow resolver serves this stream when the app opens the uri, so the app reads the
        // file through its content resolver as it would a picked document.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return uri;
    }

    /**
     * Joins the first column of each row with a trailing ';'. For example, rows "a" and "b" give
     * "a;b;", and an empty result gives "".
     */
    private String rows(String sql) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = new RecordDatabase(context).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) rows.append(cursor.getString(0)).append(';');
        }
        return rows.toString();
    }

    @Test
    public void importedFilesGoIntoTheStoreAndLeaveWithTheDBFlag() throws IOException {
        // Two links, the second inside a nested folder list, with entity-escaped text: both are
        // counted and stored with &amp; decoded to &.
        importFile(R.string.sp_import_bookmarks, write("bookmarks.html", "<DL><p>\n"
                + "<DT><A HREF=\"https://a.example/t?from=Bern&amp;to=Chur\" ADD_DATE=\"1\">A &amp; B</A>\n"
                + "<DT><H3>Folder</H3>\n<DL><p><DT><a href=\"http://b.example/x\">B</a>\n</DL>\n</DL>\n"));
        assertEquals("Bookmarks imported: 2", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.isDBChange());
        // Blank and whitespace-only lines are skipped, so four lines yield two domains.
        importFile(R.string.sp_import_whitelist, write("whitelist.txt", "a.example\n\n  \nb.example\n"));
        assertEquals("Whitelist domains imported: 2", ShadowToast.getTextOfLatestToast());
        assertEquals("A & B https://a.example/t?from=Bern&to=Chur;B http://b.example/x;", rows("SELECT title || ' ' || url FROM bookmarks"));
        assertEquals("a.example;b.example;", rows("SELECT domain FROM whitelist"));

        // Back finishes settings and hands over the fragment's flags: the database flag is set,
        // and the preference flag stays false because no preference changed.
        settings.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(IntentUnit.isDBChange());
        assertFalse(IntentUnit.isSPChange());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void unreadableFilesGiveTheFailureToasts() {
        // file uris of files that don't exist make the open fail, so each import shows its failure
        // toast and the database flag stays unset.
        importFile(R.string.sp_import_bookmarks, Uri.fromFile(new File(context.getFilesDir(), "missing.html")));
        assertEquals(context.getString(R.string.toast_import_bookmarks_failed), ShadowToast.getTextOfLatestToast());
        importFile(R.string.sp_import_whitelist, Uri.fromFile(new File(context.getFilesDir(), "missing.txt")));
        assertEquals(context.getString(R.string.toast_import_whitelist_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.isDBChange());
    }

    @Test
    public void changedPreferencesReachTheBrowserOnResume() {
        // The browser is left paused, as it is while settings is in front.
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup().pause();
        BrowserActivity before = browser.get();
        // No language chosen: the device's.
        assertEquals(context.getResources().getConfiguration().getLocales().get(0),
                before.getResources().getConfiguration().getLocales().get(0));
        assertFalse(fragment.isSPChange());
        ((ListPreference) fragment.findPreference(context.getString(R.string.sp_language))).setValue("de");
        ((ListPreference) fragment.findPreference(context.getString(R.string.sp_search_engine))).setValue("2");
        assertTrue(fragment.isSPChange());
        settings.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(IntentUnit.isSPChange());

        // On resume the browser sees the flag and recreates itself, so a new instance appears, the
        // flag is cleared, and the language and search engine chosen in settings apply.
        browser.resume();
        ShadowLooper.idleMainLooper();
        assertNotSame(before, browser.get());
        assertFalse(IntentUnit.isSPChange());
        assertEquals("de", browser.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // With engine "2" the query goes to Bing, with spaces as '+' and '&' as %26.
        assertEquals("https://www.bing.com/search?q=a+%26+b", BrowserUnit.queryWrapper(browser.get(), "a & b"));
    }

    @Test
    public void addressBarTextIsAnAddressOrASearch() {
        assertEquals("https://a.example/p?q=1", BrowserUnit.queryWrapper(context, "https://a.example/p?q=1"));
        assertEquals("http://a.example/p", BrowserUnit.queryWrapper(context, "a.example/p"));
        assertEquals("https://duckduckgo.com/?q=a.example+p", BrowserUnit.queryWrapper(context, "a.example p"));
    }

    @Test
    public void dbChangeResultAndHomeAfterStopReopenTheBrowser() throws Exception {
        // A result carrying DB_CHANGE true sets the fragment's database flag even though no import
        // ran.
        shadowOf(settings.get()).callOnActivityResult(260, Activity.RESULT_OK, new Intent().putExtra("DB_CHANGE", true));
        assertTrue(fragment.isDBChange());
        settings.pause().stop();
        // The home item is selected after the activity has stopped; it still sets the IntentUnit
        // flag and starts the browser.
        settings.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(IntentUnit.isDBChange());
        ComponentName browser = shadowOf(settings.get()).getNextStartedActivity().getComponent();
        assertEquals(BrowserActivity.class.getName(), browser.getClassName());
        // One browser: the start brings the existing one back instead of stacking a second.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, context.getPackageManager().getActivityInfo(browser, 0).launchMode);
    }
}
