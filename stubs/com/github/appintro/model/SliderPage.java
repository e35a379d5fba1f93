// Small working replacement for AppIntro's SliderPage: the content and colours of one slide.
package com.github.appintro.model;

import android.os.Bundle;

/**
 * Only these six values are kept; the library's SliderPage also holds typefaces and other styling.
 */
public class SliderPage {
    private CharSequence title;
    private CharSequence description;
    private int imageDrawable;
    private int backgroundColor;
    private int titleColor;
    private int descriptionColor;

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("title", title);
        bundle.putCharSequence("description", description);
        bundle.putInt("imageDrawable", imageDrawable);
        bundle.putInt("backgroundColor", backgroundColor);
        bundle.putInt("titleColor", titleColor);
        bundle.putInt("descriptionColor", descriptionColor);
        return bundle;
    }
}
