/*
 * Gives a RelativeLayout the AlbumController type, so a layout inflated from XML can stand as the
 * current page.
 */
package com.selrirex.browserdownloader.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selrirex.browserdownloader.Browser.AlbumController;

public class BDRelativeLayout extends RelativeLayout implements AlbumController {
    public BDRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
