/*
 * Drives OFCView's static entry points the way the engine calls them, inside an activity that
 * Host.start has brought up to a loaded state. Each test then checks two things: the Android views
 * those calls make, and the calls the app sends back to the engine. Host.mark sets where
 * Host.calls starts reading the call log, so each list assertion sees only what followed the last
 * mark. Many OFCView calls post their work to the UI thread, so the tests idle the main looper
 * before reading views. The @After step ends the activity, so every test starts from its own
 * launch.
 */
package com.ralnorel.pokerlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(HostRunner.class)
public class EngineCallsTest {
    @After
    public void finish() {
        // Pauses, stops and destroys the activity, which also ends its GL thread, and clears
        // Host.running so the next test launches anew.
        Host.finish();
    }

    @Test
    public void textInputsAreMadeShownAndSizedForTheEngine() throws Exception {
        OFCActivity activity = Host.start();
        // With app_loaded cleared, UpdateTextInputPos keeps the fields hidden, as the assertions
        // below check before setting the flag again.
        OFCLib.app_loaded = false;
        // Indices follow creation order, not the first argument: these three inputs become 0, 1
        // and 2. That is why AddTextInput(0) returns the field made with text "text" and hint
        // "placeholder", and why that field is a password field.
        OFCView.CreateTextInput(1, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 10, 0.2f, 1, true, "DejaVuSans", "text", "placeholder", "Done", "");
        OFCView.CreateTextInput(0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 10, 0.2f, 0, false, "DejaVuSans", "", "email", "Next", "Email");
        OFCView.CreateTextInput(2, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 2, 10, 0.2f, 1, true, "DejaVuSans", "", "find", "Search", "");
        // Creation runs on the UI thread, so the looper must run before AddTextInput can find the
        // fields.
        ShadowLooper.idleMainLooper();
        OFCView.AddTextInput(2);
        // Each AddTextInput appends its field to the game view, so the last child is the field
        // just added.
        EditText search = Host.lastInGame(activity);
        OFCView.AddTextInput(1);
        EditText email = Host.lastInGame(activity);
        OFCView.AddTextInput(0);
        EditText secret = Host.lastInGame(activity);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, secret.getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, email.getInputType());
        assertEquals(Gravity.CENTER, secret.getGravity());
        assertEquals(Color.RED, secret.getCurrentTextColor());
        assertEquals("text", secret.getText().toString());
        assertEquals("placeholder", secret.getHint().toString());
        assertNotNull(secret.getTypeface());
        // Until it is positioned, a field stays GONE and is parked at x 10000, far past the
        // 320-pixel width.
        assertEquals(View.GONE, secret.getVisibility());
        assertEquals(10000f, secret.getX(), 0);

        // The first call is ignored because app_loaded is false; only the second shows the field
        // and moves it to 30, 40.
        OFCView.UpdateTextInputPos(0, 30, 40);
        assertEquals(View.GONE, secret.getVisibility());
        OFCLib.app_loaded = true;
        OFCView.UpdateTextInputPos(0, 30, 40);
        assertEquals(View.VISIBLE, secret.getVisibility());
        assertEquals(30f, secret.getX(), 0);
        assertEquals(40f, secret.getY(), 0);
        Host.mark();
        // Focusing index 0 reports NotificationKeyboardWillShow. DONE on index 0 and SEARCH on
        // index 2 each report NativeTextInputOnReturnKey with their index. NEXT on the email
        // field, index 1, reports nothing, so the list holds three calls.
        secret.requestFocus();
        secret.onEditorAction(EditorInfo.IME_ACTION_DONE);
        email.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("postnotificationwithint(NotificationKeyboardWillShow, 0)", "postnotificationwithint(NativeTextInputOnReturnKey, 0)",
                "postnotificationwithint(NativeTextInputOnReturnKey, 2)"), Host.calls());

        // The resize is applied on the UI thread. For a 50-pixel height the test pins the text
        // size at 150 and the rounded background's corner radius at 10.
        OFCView.UpdateTextInputSize(0, 200, 50);
        ShadowLooper.idleMainLooper();
        assertEquals(200, secret.getLayoutParams().width);
        assertEquals(50, secret.getLayoutParams().height);
        assertEquals(150f, secret.getTextSize(), 0.01);
        assertEquals(10f, ((GradientDrawable) secret.getBackground()).getCornerRadius(), 0.01);
        // Alpha 0.5 gives 127 in the background's alpha channel (0.5 × 255 = 127.5, cut to 127),
        // and the background becomes a plain ColorDrawable.
        OFCView.ChangeTextInputAlpha(0, 0.5f);
        OFCView.SetTextInputText(0, "typed");
        OFCView.SetTextInputPlaceHolder(0, "password");
        ShadowLooper.idleMainLooper();
        assertEquals(Color.argb(127, 1, 1, 1), ((ColorDrawable) secret.getBackground()).getColor());
        assertEquals("typed", OFCView.GetTextInputText(0));
        assertEquals("password", secret.getHint().toString());

        // Removing detaches the field from the game view. After destroy, reading index 0 gives an
        // empty string rather than failing.
        OFCView.RemoveTextInput(0);
        OFCView.DestroyTextInput(0);
        ShadowLooper.idleMainLooper();
        assertNull(secret.getParent());
        assertEquals("", OFCView.GetTextInputText(0));
    }

    /**
     * Clicks a button on the most recent dialog, then runs the UI tasks its handler posted, so the
     * resulting engine call is logged before the next step.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Casts the latest dialog's view to EditText, so it fails on a dialog that has no input.
     */
    private static void type(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
    }

    @Test
    public void engineDialogsAnswerWithTheirData() throws Exception {
        Host.start();
        Host.mark();
        // A plain message only shows its text; the call list below starts after it, so it sends
        // nothing to the engine.
        OFCView.ShowNativeMessageView("Table closed");
        assertEquals("Table closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        String data = "{\"id\":5}";
        // With type "password", the positive button sends OnBuyInWithPassword. The typed value
        // goes into the JSON under the type's name, ahead of the keys already there.
        OFCView.ShowNativeMessageViewWithInput(data, "Password?", "password");
        type("s3cret");
        click(AlertDialog.BUTTON_POSITIVE);
        // For other types, positive sends OnNativeMessageBtn1 with the typed value added. The
        // negative button then differs: for "string" it sends OnNativeMessageCancel and keeps the
        // value, while for "amount" it sends OnNativeMessageBtn2 with the data as given.
        OFCView.ShowNativeMessageViewWithInput(data, "Name?", "string");
        type("Ann");
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_NEGATIVE);
        OFCView.ShowNativeMessageViewWithInput(data, "Amount?", "amount");
        type("7");
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("notificationstring(OnBuyInWithPassword, {\"password\":\"s3cret\", \"id\":5})",
                "notificationstring(OnNativeMessageBtn1, {\"string\":\"Ann\", \"id\":5})",
                "notificationstring(OnNativeMessageCancel, {\"string\":\"Ann\", \"id\":5})",
                "notificationstring(OnNativeMessageBtn1, {\"amount\":\"7\", \"id\":5})",
                "notificationstring(OnNativeMessageBtn2, {\"id\":5})"), Host.calls());

        Host.mark();
        // Cancel is put on the neutral button and button 2 on the negative one. Each click sends
        // the JSON unchanged, with the notification that matches the button.
        String choice = "{\"message\":\"Rebuy?\",\"cancel_name\":\"No\",\"button_1_name\":\"Yes\",\"button_2_name\":\"Max\"}";
        OFCView.ShowNativeMessageViewWithData(choice);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rebuy?", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Max", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(AlertDialog.BUTTON_NEUTRAL);
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("notificationstring(OnNativeMessageCancel, " + choice + ")", "notificationstring(OnNativeMessageBtn1, " + choice + ")",
                "notificationstring(OnNativeMessageBtn2, " + choice + ")"), Host.calls());

        // The quit dialog's title follows the default locale when the dialog is built. Russian is
        // therefore set only around that call and restored in finally, so later tests keep US
        // English.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            OFCView.ShowQuitAlertView();
        } finally {
            Locale.setDefault(Locale.US);
        }
        assertEquals("Выход из программы", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void languageMenuChangesTheLanguageNowAndAtTheNextStart() throws Exception {
        OFCActivity activity = Host.start();
        ViewGroup game = activity.findViewById(R.id.openglView);
        // Showing the menu twice adds no second child, so the anchor view is reused.
        OFCView.ShowLanguageMenu();
        int children = game.getChildCount();
        OFCView.ShowLanguageMenu();
        assertEquals(children, game.getChildCount());
        // The anchor is 1 pixel wide and sits at 94.92% of the game view's width; for a 320-pixel
        // view that is about 303.7.
        View anchor = Host.lastInGame(activity);
        assertEquals(game.getWidth() * 0.9492f, anchor.getX(), 0.01);
        assertEquals(1, anchor.getLayoutParams().width);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(8, popup.getMenu().size());
        Menu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        assertEquals("Русский", options.getItem(3).getTitle().toString());

        Host.mark();
        // Picking item 3 stores 3 under SideMenuLanguageFiltersNum. It then calls changelanguage
        // and posts OnServerChange and LanguageChanged, in that order.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(3));
        assertEquals(3, OFCLib.preferences.getInt("SideMenuLanguageFiltersNum", -1));
        assertEquals(List.of("changelanguage(3)", "postnotification(OnServerChange)", "postnotification(LanguageChanged)"), Host.calls());
        Host.mark();
        // The options menu goes the same way and returns true for the item it handled.
        assertTrue(activity.onOptionsItemSelected(options.getItem(4)));
        assertEquals(4, OFCLib.preferences.getInt("SideMenuLanguageFiltersNum", -1));
        assertEquals(List.of("changelanguage(4)", "postnotification(OnServerChange)", "postnotification(LanguageChanged)"), Host.calls());
        // After a restart, the stored index 4 reaches the engine's init as "de".
        Host.finish();
        Host.start();
        assertTrue(Host.calls().toString(), Host.calls().stream().anyMatch(c -> c.startsWith("init(") && c.endsWith(", de)")));
    }

    @Test
    public void deviceHelpersAnswerTheEngine() throws Exception {
        OFCActivity activity = Host.start();
        // 0 asks for sensor portrait and 1 for sensor landscape.
        OFCView.ChangeOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        OFCView.ChangeOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // An empty URL starts nothing: one browser intent is queued, and the second read finds
        // none.
        OFCView.OpenUrlInBrowser("");
        OFCView.OpenUrlInBrowser("https://help.example/");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://help.example/", browser.getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // With a connected mobile network, the check returns true and shows no dialog.
        assertTrue(OFCView.IsNetworkConnected());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(OFCView.IsNetworkConnected());
        assertEquals("Please check your internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // With no active network, the check returns false.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(OFCView.IsNetworkConnected());

        // Leaving fullscreen clears FLAG_FULLSCREEN and sets FLAG_FORCE_NOT_FULLSCREEN.
        OFCView.GoFullscreen();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        OFCView.ExitFullscreen();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 && (flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);

        // The looper is advanced 100 ms so the ping page's load has run before its user agent and
        // URL are read.
        OFCView.PingWebView();
        Host.idle(100);
        WebView ping = activity.findViewById(R.id.pingWebView);
        assertEquals("OFCPmobile android 1 1 LT API_v2", ping.getSettings().getUserAgentString());
        assertEquals("https://www.pokerapp.example/ofcp/ping", shadowOf(ping).getLastLoadedUrl());

        // Parsing the result back through UUID.fromString and comparing checks that it is a
        // canonical 36-character UUID string.
        String uuid = OFCView.GenerateUUID(36);
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(320f, OFCView.GetScreenDensity(), 0);
        assertEquals(0, OFCView.getNotchSize(activity));
    }
}
