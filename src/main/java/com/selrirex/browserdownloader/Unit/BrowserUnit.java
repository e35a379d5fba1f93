package com.selrirex.browserdownloader.Unit;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.selrirex.browserdownloader.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class BrowserUnit {
    // Indexed by the values of the sp_search_engine list (setting_search_engine_values).
    private static final String[] SEARCH_ENGINES = {
            "https://duckduckgo.com/?q=",
            "https://www.google.com/search?q=",
            "https://www.bing.com/search?q="
    };

    /** The language chosen in settings, or the device's when none is chosen. */
    public static Locale createCurrentLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.sp_language), "");
        // The empty default means no language was chosen; otherwise a stored tag such as "pt-BR"
        // is parsed into its locale.
        if (language.isEmpty()) {
            return context.getResources().getConfiguration().locale;
        }
        return Locale.forLanguageTag(language);
    }

    public static Context updateBaseContextLocale(Context context, Locale locale) {
        // Copies the current configuration, so only the returned context carries the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /** A URL stays as typed (http:// added to a bare host); other text becomes a search address. */
    public static String queryWrapper(Context context, String query) {
        if (URLUtil.isValidUrl(query) || URLUtil.isDataUrl(query)) {
            return query;
        }
        if (Patterns.WEB_URL.matcher(query).matches()) {
            return "http://" + query;
        }
        String engine = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.sp_search_engine), "0");
        try {
            // The engine setting is a numeric string with default "0". For example, "1" with the
            // text cats & dogs gives the second entry followed by cats+%26+dogs.
            return SEARCH_ENGINES[Integer.parseInt(engine)] + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
