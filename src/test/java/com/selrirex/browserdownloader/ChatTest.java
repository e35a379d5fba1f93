/*
 * Drives ChatActivity against a local ChatApiServer, whose address each test installs through
 * OpenAICompletion's URL property, so every send reaches that server and the test can read back
 * what was posted. The helpers open the screen, type and send, and lay out the recycler so one
 * row's views can be read; send returns once the send button is enabled again. The tests cover
 * which messages go out as context, the daily paywall for unpaid users, interstitials on some
 * sends, failure handling, and the daily reset of CLCounter's stored count.
 */
package com.selrirex.browserdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.Activity.ChatActivity;
import com.selrirex.browserdownloader.Activity.PurchaseNewActivity;
import com.selrirex.browserdownloader.ads.CLCounter;
import com.selrirex.browserdownloader.chatgpt.OpenAICompletion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chatapi.ChatApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * A new server is started before each test and stopped after it, so getRequestCount and
     * getLastRequest see only that test's traffic.
     */
    private ChatApiServer server;

    @Before
    public void setUp() throws Exception {
        // The spinner's endless animation keeps an auto-advancing Choreographer busy: frames run
        // only as far as the tests move the clock.
        ShadowChoreographer.setPaused(true);
        server = new ChatApiServer(0);
        server.start();
        System.setProperty(OpenAICompletion.API_URL_PROPERTY, server.getUrl());
        // Each test starts with RC_CHATK set to a key in the "chk" preferences;
        // failureToastsAndEnablesInput blanks it to reach the failure path.
        app.getSharedPreferences("chk", Context.MODE_PRIVATE).edit().putString("RC_CHATK", "test-key").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The isAlreadyPurchased extra decides whether the daily paywall applies; idle then runs what
     * create and resume posted.
     */
    private ActivityController<ChatActivity> open(boolean purchased) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("isAlreadyPurchased", purchased);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Types and sends the text, then waits (bounded) until the input is enabled again. */
    private static void send(ChatActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.edit_gchat_message)).setText(text);
        View button = activity.findViewById(R.id.button_gchat_send);
        button.performClick();
        // The sleep gives work outside the main looper real time, and idle then runs whatever it
        // posted back. The loop runs at most 500 rounds of 10 ms, about five seconds; if the
        // button never comes back, the loop simply ends and the asserts that follow report it.
        for (int i = 0; i < 500 && !button.isEnabled(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static TextView item(ChatActivity activity, int position, int id) {
        RecyclerView recycler = activity.findViewById(R.id.recycler_gchat);
        // findViewHolderForAdapterPosition finds only rows that are laid out, so the recycler is
        // measured and laid out at a fixed 1000 by 4000 pixels; a row outside that gives null, and
        // the chained call throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void sendShowsReplyOfLastContextMessages() throws Exception {
        // With RC_CHATCONTEXT_LENGTH at 2, the second send posts only the last two items, the
        // first reply (assistant) and "two", leaving "one" out; the server's reply then counts 2
        // messages.
        preferences.edit().putLong("RC_CHATCONTEXT_LENGTH", 2).commit();
        ChatActivity activity = open(false).get();
        send(activity, "one");
        send(activity, "two");

        JsonArray messages = server.getLastRequest().getAsJsonArray("messages");
        assertEquals(2, messages.size());
        assertEquals("assistant", messages.get(0).getAsJsonObject().get("role").getAsString());
        assertEquals("You said: one (1 messages)", messages.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("two", messages.get(1).getAsJsonObject().get("content").getAsString());
        // Rows alternate between message and reply, so the second message sits at position 2 and
        // its reply at 3.
        assertEquals("two", item(activity, 2, R.id.text_gchat_message_me).getText().toString());
        assertEquals("You said: two (2 messages)", item(activity, 3, R.id.text_gchat_message_other).getText().toString());
        assertEquals("ChatGPT", item(activity, 3, R.id.text_gchat_user_other).getText().toString());
        assertFalse(item(activity, 3, R.id.text_gchat_timestamp_other).getText().toString().isEmpty());
        assertFalse(item(activity, 3, R.id.text_gchat_date_other).getText().toString().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.circularProgressBar).getVisibility());
    }

    @Test
    public void emptySendMakesNoRequest() throws Exception {
        ChatActivity activity = open(false).get();
        send(activity, "");
        assertEquals(0, server.getRequestCount());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_gchat)).getAdapter().getItemCount());
    }

    @Test
    public void paywallPastDailyLimitOnlyForUnpaid() throws Exception {
        // With a daily limit of 1, the first send goes out; the second opens PurchaseNewActivity
        // without a request and leaves the input usable and the spinner hidden.
        preferences.edit().putLong("RC_CHATMESPERDAY_COUNT", 1).commit();
        ChatActivity activity = open(false).get();
        send(activity, "one");
        assertNull(shadowOf(activity).getNextStartedActivity());
        send(activity, "two");
        assertEquals(PurchaseNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, server.getRequestCount());
        assertTrue(activity.findViewById(R.id.edit_gchat_message).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.circularProgressBar).getVisibility());

        // A purchased screen with the same stored limit is not sent to the paywall, and its send
        // is the second request the server sees.
        ChatActivity purchased = open(true).get();
        send(purchased, "three");
        assertNull(shadowOf(purchased).getNextStartedActivity());
        assertEquals(2, server.getRequestCount());
    }

    private static void assertConversation(ChatActivity activity, int sends) {
        // Each send adds two rows, so n sends give 2n rows; message i is at 2i-2 and its reply at
        // 2i-1, e.g. message 3 at 4 and its reply at 5.
        assertEquals(2 * sends, ((RecyclerView) activity.findViewById(R.id.recycler_gchat)).getAdapter().getItemCount());
        for (int i = 1; i <= sends; i++) {
            assertEquals("message " + i, item(activity, 2 * i - 2, R.id.text_gchat_message_me).getText().toString());
            assertTrue(item(activity, 2 * i - 1, R.id.text_gchat_message_other).getText().toString().startsWith("You said: message " + i + " ("));
        }
    }

    @Test
    public void adShowsOnThirdAndFifthSendAndTheConversationStays() throws Exception {
        ActivityController<ChatActivity> controller = open(false);
        List<Integer> adSends = new ArrayList<>();
        // After each send, an AdMob screen, if one was started, is opened and closed over the
        // chat; ads are expected on sends 3 and 5, and the rows must survive each pause and
        // resume.
        for (int i = 1; i <= 5; i++) {
            send(controller.get(), "message " + i);
            if (AdScreen.follow(controller)) adSends.add(i);
            assertConversation(controller.get(), i);
        }
        assertEquals(Arrays.asList(3, 5), adSends);

        // The chat is destroyed and reopened from the browser's assistant menu item, and all five
        // exchanges must show again, so the conversation outlives the activity.
        controller.pause().stop().destroy();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(browser).clickMenuItem(R.id.menu_assistant);
        assertConversation(Robolectric.buildActivity(ChatActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get(), 5);
    }

    @Test
    public void failureToastsAndEnablesInput() throws Exception {
        // With an empty RC_CHATK one request is still made; the test expects a toast, an enabled
        // input and a hidden spinner.
        app.getSharedPreferences("chk", Context.MODE_PRIVATE).edit().putString("RC_CHATK", "").commit();
        ChatActivity activity = open(false).get();
        send(activity, "hello");
        assertEquals(1, server.getRequestCount());
        assertEquals("Incorrect context length", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.edit_gchat_message).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.circularProgressBar).getVisibility());
    }

    @Test
    public void dailyCounterResetsAfterADay() {
        // The count is set to 5 with a time 23 hours back, so inc raises it to 6; with the time
        // moved 25 hours back, the count restarts and inc leaves 1.
        long hour = 60 * 60 * 1000;
        preferences.edit().putInt("sp_key_clc", 5).putLong("sp_key_clt", System.currentTimeMillis() - 23 * hour).commit();
        CLCounter.init(app);
        CLCounter.inc(app, 10);
        assertEquals(6, preferences.getInt("sp_key_clc", 0));
        preferences.edit().putLong("sp_key_clt", System.currentTimeMillis() - 25 * hour).commit();
        CLCounter.inc(app, 10);
        assertEquals(1, preferences.getInt("sp_key_clc", 0));
    }
}
