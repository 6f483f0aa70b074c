/*
 * Covers push notifications end to end. MyFirebaseMessagingService turns data messages into system
 * notifications, OFCActivity hands the opened notification's data to the engine, and the token is
 * stored and registered through an off-screen page in the game view. Preferences under
 * Constants.PREFERENCES hold the token, the app version it belongs to and what was last sent. The
 * tests seed and read these preferences directly.
 */
package com.ralnorel.pokerlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(HostRunner.class)
public class PushTest {
    /**
     * The registration URL prefix; the token, the language and an optional player id are appended
     * in that order.
     */
    private static final String REGISTER = "https://notify.pokerapp.example/api/pn/device/add?platform=android&token=";

    @After
    public void finish() {
        Host.finish();
    }

    @Test
    public void dataMessagePostsANotificationThatOpensTheApp() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Table");
        data.put("text", "Your seat is ready");
        data.put("msg_id", "m1");
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // Each notification is tagged with its msg_id under id 1, so a new msg_id adds a
        // notification instead of replacing the old one.
        Notification shown = notifications.getNotification("m1", 1);
        assertEquals("Table", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your seat is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Your seat is ready", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("message", shown.getChannelId());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // A tap opens OFCActivity with the whole data map as a JSON extra. The JSON is compared
        // through JSONObject so that key order does not matter.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(OFCActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(new JSONObject(data).toString(), new JSONObject(opens.getStringExtra(Constants.EXTRA_LINK_PROPERTY)).toString());

        data.remove("title");
        data.put("msg_id", "m2");
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        // Without a title, the app name is used.
        assertEquals("Poker LT", notifications.getNotification("m2", 1).extras.getString(Notification.EXTRA_TITLE));
        // A message with only a notification body and no data posts nothing, so the count stays at
        // 2.
        service.onMessageReceived(new RemoteMessage("sender", new HashMap<>(), "body only"));
        assertEquals(2, notifications.size());
    }

    @Test
    public void openedPushReachesTheEngineOnLaunchAndOnResume() throws Exception {
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra(Constants.EXTRA_LINK_PROPERTY, "{\"msg_id\":\"m1\"}");
        OFCActivity activity = Host.launch(push);
        GLThreadStandIn.surfaceCreated(activity.mView, Host.WIDTH, Host.HEIGHT);
        // On launch the extra reaches the engine exactly once, flagged true.
        assertEquals(1, Host.calls().stream().filter(c -> c.equals("addpushnotification({\"msg_id\":\"m1\"}, true)")).count());

        Host.running.pause();
        Host.mark();
        // An intent that arrives while paused is held and sent at resume, flagged false.
        Host.running.newIntent(new Intent().putExtra(Constants.EXTRA_LINK_PROPERTY, "{\"msg_id\":\"m2\"}"));
        assertEquals(View.GONE, activity.mView.getVisibility());
        assertFalse(Host.calls().toString().contains("addpushnotification"));
        Host.running.resume();
        assertTrue(Host.calls().contains("addpushnotification({\"msg_id\":\"m2\"}, false)"));

        Host.running.pause();
        Host.mark();
        // An intent without the extra sends nothing.
        Host.running.newIntent(new Intent());
        Host.running.resume();
        assertFalse(Host.calls().toString().contains("addpushnotification"));
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithItsLanguage() throws Exception {
        OFCActivity activity = Host.start();
        // Waits for the token fetch on the background executor and for its UI follow-up before the
        // preferences are read.
        Host.settle();
        SharedPreferences prefs = activity.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        String token = prefs.getString(Constants.PUSH_REG_ID_PROPERTY, "");
        assertFalse(token.isEmpty());
        assertEquals(1, prefs.getInt(Constants.PUSH_APP_VERSION_PROPERTY, 0));
        WebView page = registration(activity);
        assertEquals(REGISTER + token + "&lang=en", shadowOf(page).getLastLoadedUrl());
        // A finished load records the token and language as sent and removes the page, so no
        // second registration page remains.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(token, prefs.getString(Constants.PUSH_REG_ID_SENT_PROPERTY, null));
        assertEquals("en", prefs.getString(Constants.PUSH_REG_LANG_SENT_PROPERTY, null));
        assertNull(registration(activity));

        // Dropping the sent marker and giving a player id registers again, with player_id
        // appended.
        prefs.edit().remove(Constants.PUSH_REG_ID_SENT_PROPERTY).commit();
        OFCView.RegisterDeviceWithPlayerId("42");
        page = registration(activity);
        assertEquals(REGISTER + token + "&lang=en&player_id=42", shadowOf(page).getLastLoadedUrl());
        // An error removes the page at once.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", shadowOf(page).getLastLoadedUrl());
        assertNull(registration(activity));
        // The page still finishes after the error; the token is not taken as sent.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertNull(prefs.getString(Constants.PUSH_REG_ID_SENT_PROPERTY, null));
    }

    @Test
    public void storedTokenIsReusedOnlyForTheSameAppVersion() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
        // A token stored for app version 1 is reused as it is; one stored for version 0 is
        // replaced, and the version is rewritten to 1.
        prefs.edit().putString(Constants.PUSH_REG_ID_PROPERTY, "stored").putInt(Constants.PUSH_APP_VERSION_PROPERTY, 1).commit();
        OFCActivity activity = Host.start();
        Host.settle();
        assertEquals(REGISTER + "stored&lang=en", shadowOf(registration(activity)).getLastLoadedUrl());
        Host.finish();

        prefs.edit().putInt(Constants.PUSH_APP_VERSION_PROPERTY, 0).commit();
        activity = Host.start();
        Host.settle();
        assertNotEquals("stored", prefs.getString(Constants.PUSH_REG_ID_PROPERTY, ""));
        assertEquals(1, prefs.getInt(Constants.PUSH_APP_VERSION_PROPERTY, 0));
    }

    /** The off-screen registration page in the game's view, if there is one. */
    private static WebView registration(OFCActivity activity) {
        ViewGroup game = activity.findViewById(R.id.openglView);
        // Returns the first CustomWebView among the game view's children.
        for (int i = 0; i < game.getChildCount(); i++)
            if (game.getChildAt(i) instanceof CustomWebView)
                return (WebView) game.getChildAt(i);
        return null;
    }
}
