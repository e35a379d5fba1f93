/*
 * Starts the app as a phone would and reports where it lands. It points Firebase Remote Config at
 * a local JSON file and the chat API at a local ChatApiServer through system properties, creates
 * the startup provider, and runs SplashActivity. It then builds whichever activity the splash
 * started, lets three seconds of main-looper time pass, prints the text of every shown TextView,
 * and draws the decor view into a PNG. The properties are set before any activity is built, so
 * fetches and chat requests made during startup go to the local sources.
 */
package com.selrirex.browserdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.selrirex.browserdownloader.Activity.SplashActivity;
import com.selrirex.browserdownloader.chatgpt.OpenAICompletion;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import chatapi.ChatApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (not part of the default test run): runs the app in Robolectric as a phone would,
 * on the stand-ins in stubs/, prints the visible texts of the screen it lands on and writes
 * target/start-screen.png.
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, new File("stubs/remote_config.json").getAbsolutePath());
        // Port 0 asks for any free port, so the address is read back from the server after start
        // and is not fixed here.
        ChatApiServer chatServer = new ChatApiServer(0);
        chatServer.start();
        System.setProperty(OpenAICompletion.API_URL_PROPERTY, chatServer.getUrl());
        // A phone creates the manifest's providers before the first activity.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // setup runs create, start and resume; the splash's startActivity is recorded by its
        // shadow, not launched, and is read back on the next line.
        Activity launcher = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The next screen is built from the class named in the splash's intent, so the test
        // follows whatever the splash chose; asSubclass fails at once if that class is not an
        // Activity.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs main-looper tasks due within three seconds of clock time, so delayed posts finish
        // before the screen is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero, so this relies on setup having laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        chatServer.stop();
    }

    /**
     * Walks the tree depth first in child order; isShown is false for a hidden view or one under a
     * hidden ancestor, so a hidden group cuts off its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
