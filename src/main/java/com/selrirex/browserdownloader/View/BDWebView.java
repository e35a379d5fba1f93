/*
 * A WebView inflated from XML that can stand as the browser's current page.
 */
package com.selrirex.browserdownloader.View;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrirex.browserdownloader.Browser.AlbumController;

public class BDWebView extends WebView implements AlbumController {
    public BDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain WebViewClient keeps clicked links loading in this view instead of handing them
        // to another app.
        setWebViewClient(new WebViewClient());
    }
}
