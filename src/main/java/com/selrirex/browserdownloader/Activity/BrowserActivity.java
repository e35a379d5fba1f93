/*
 * Runs the browser screen: the address bar's Go action turns typed text into an address through
 * BrowserUnit.queryWrapper and loads it into the single BDWebView, and the options menu opens the
 * assistant, the settings, or a video download of the page now shown. For users without a stored
 * purchase it creates a native ad and preloads a medium-rectangle ad for the download dialog. When
 * remote config enables it, a VPN manager is started and its state becomes the activity title. The
 * ad and the VPN manager are optional fields, and the lifecycle methods check each for null before
 * forwarding onResume, onPause, onStop and onDestroy to it.
 */
package com.selrirex.browserdownloader.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selrirex.browserdownloader.App;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderM3U8;
import com.selrirex.browserdownloader.BDVideoDownloader.VideoDownloaderM4S;
import com.selrirex.browserdownloader.Browser.AlbumController;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.BrowserUnit;
import com.selrirex.browserdownloader.Unit.IntentUnit;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.View.BDToast;
import com.selrirex.browserdownloader.View.BDWebView;
import com.selrirex.browserdownloader.ads.BDNativeAd;
import com.selrirex.browserdownloader.ads.BDNativeAdFB;
import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.selrirex.browserdownloader.vpn.BDVPNManager;

/**
 * The browser: an address bar over one BDWebView, with the native ad and the paywall banner for
 * unpaid users and the optional VPN.
 */
public class BrowserActivity extends BaseActivity {
    /**
     * Found in activity_browser as browser_webview and assigned in onCreate, before any other
     * method here uses it.
     */
    private BDWebView webView;
    /**
     * Stays null for purchased users, so each ad call below is guarded.
     */
    private BDNativeAd nativeAd = null;
    /**
     * Null unless remote config enabled the VPN when this activity was created.
     */
    private BDVPNManager vpnManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        webView = findViewById(R.id.browser_webview);
        EditText addressBar = findViewById(R.id.address_bar);
        addressBar.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for any other IME action leaves it to the EditText's default
            // handling.
            if (actionId != EditorInfo.IME_ACTION_GO) return false;
            loadAddress(v.getText().toString());
            return true;
        });
        if (!PurchaseUtils.isPurchased(this)) {
            nativeAd = new BDNativeAdFB(this, true);
            ((App) getApplication()).preloadMediumRectAdView();
        }
        if (RemoteConfigUnit.getVPNEnable(this)) {
            // The callback may arrive off the main thread, so the title change is posted with
            // runOnUiThread.
            vpnManager = new BDVPNManager(this, (state, isConnected) -> runOnUiThread(() -> setTitle(state)));
            vpnManager.startRandomVPN(this);
        }
    }

    protected void loadAddress(String text) {
        // Whitespace-only input is ignored, and the trimmed text is what gets wrapped and loaded.
        if (TextUtils.isEmpty(text.trim())) return;
        webView.loadUrl(BrowserUnit.queryWrapper(this, text.trim()));
        // The ad and the banner are shown only on an empty or data: page.
        if (nativeAd != null) nativeAd.prepareAndShowAd();
    }

    public AlbumController getCurrentAlbumController() {
        return webView;
    }

    public void doPurchaseOrSubscript() {
        startActivity(new Intent(this, PurchaseNewActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are cleared before recreate so that the rebuilt activity's own onResume does
        // not recreate again. Returning skips the ad and VPN calls on this instance, which is
        // being torn down.
        if (IntentUnit.isSPChange() || IntentUnit.isDBChange()) {
            IntentUnit.setSPChange(false);
            IntentUnit.setDBChange(false);
            recreate();
            return;
        }
        if (nativeAd != null) nativeAd.prepareAndShowAd();
        if (vpnManager != null) vpnManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (vpnManager != null) vpnManager.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (vpnManager != null) vpnManager.onStop();
    }

    @Override
    protected void onDestroy() {
        // The ad's resources are released before the base class tears the activity down.
        if (nativeAd != null) nativeAd.destroyAd();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_assistant) {
            Intent intent = new Intent(this, ChatActivity.class);
            // The assistant screen receives the purchase state as read at tap time.
            intent.putExtra("isAlreadyPurchased", PurchaseUtils.isPurchased(this));
            startActivity(intent);
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.menu_download_video) {
            // getUrl can be null before any page has loaded; downloadVideo answers that with a
            // toast.
            downloadVideo(webView.getUrl());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * An HLS playlist (.m3u8) is joined segment by segment; any other address is read as the
     * JSON manifest of a segmented video.
     */
    protected void downloadVideo(String url) {
        // Null, empty and non-http(s) addresses, such as data: or about:blank, stop here before
        // any dialog is built.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            BDToast.show(this, R.string.toast_no_video);
            return;
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_video_download);
        // Unpaid users get the medium-rectangle ad placed into the dialog's ad container.
        if (!PurchaseUtils.isPurchased(this)) {
            ((App) getApplication()).loadMediumRectAdView(dialog.findViewById(R.id.medium_rect_ad_container));
        }
        String folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) name = "video";
        boolean isHLS = name.endsWith(".m3u8");
        // Strips the last extension and appends the output type. For example, .../clip.m3u8 gives
        // clip.ts, .../movie.json gives movie.mp4, a dotless stream gives stream.mp4, and a.b.m3u8
        // gives a.b.ts.
        name = name.replaceAll("\\.[^.]*$", "") + (isHLS ? ".ts" : ".mp4");
        // The dialog goes to the task, which shows it on start and dismisses it when it finishes.
        if (isHLS) {
            new VideoDownloaderM3U8(this, dialog, folder, name).execute(url);
        } else {
            new VideoDownloaderM4S(this, dialog, folder, name).execute(url);
        }
    }
}
