package com.selrirex.browserdownloader.Browser;

/**
 * What the browser shows as its current page: a BDWebView, or a BDRelativeLayout for a page of
 * the app's own.
 */
public interface AlbumController {
}
