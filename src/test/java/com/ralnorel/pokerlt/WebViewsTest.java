/*
 * Robolectric tests of the web views the engine drives by id through OFCView's static calls. They
 * cover how the views are made, sized, shown and removed, and what they load. They check how
 * page-finished, link, error, login and file-chooser callbacks become engine notifications, and
 * how HTTP content is fetched for the engine with the web views' cookies. Engine calls are read
 * back through Host: mark starts a fresh record for calls, and await is used to wait for an
 * expected call.
 */
package com.ralnorel.pokerlt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class WebViewsTest {
    private OFCActivity activity;

    @After
    public void finish() {
        Host.finish();
    }

    /** Starts the app, creates web views 0 and 1 (1 with a chrome client) and shows this one. */
    private CustomWebView shown(int id) {
        activity = Host.start();
        OFCView.CreateWebView(false);
        OFCView.CreateWebView(true);
        OFCView.LoadWebViewURL(0, "https://site.example/0");
        OFCView.LoadWebViewURL(1, "https://site.example/1");
        OFCView.AddWebView(id);
        // The OFCView calls take effect only once the main looper runs, so it is idled before the
        // view is looked up and after each later call.
        ShadowLooper.idleMainLooper();
        // Marking here leaves the setup's engine calls out of Host.calls, which the chrome-client
        // test compares as a whole list.
        Host.mark();
        return Host.lastInGame(activity);
    }

    @Test
    public void webViewsAreMadeKeptAndPlacedById() {
        CustomWebView page = shown(1);
        assertEquals("https://site.example/1", shadowOf(page).getLastLoadedUrl());
        // The user agent is the platform's http.agent with the app's tag appended directly, with
        // no space between them.
        assertEquals(System.getProperty("http.agent") + "OFCPmobile android 1 1 LT", page.getSettings().getUserAgentString());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // Scripts in the page can hand HTML back through a LoadListener exposed as HTMLOUT.
        assertTrue(shadowOf(page).getJavascriptInterface("HTMLOUT") instanceof LoadListener);
        ViewGroup game = activity.findViewById(R.id.openglView);
        int width = game.getWidth();

        OFCView.UpdateWebViewPos(1, 5, 6);
        // A width of 0 with last flag 0 gives the full game-view width. The left margin is minus
        // that width, so the view sits just left of the game view, and the earlier position 5, 6
        // is not applied.
        OFCView.UpdateWebViewSize(1, 0, 50, 0);
        ShadowLooper.idleMainLooper();
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) page.getLayoutParams();
        assertArrayEquals(new int[] {width, 50, -width, 0}, new int[] {place.width, place.height, place.leftMargin, place.topMargin});
        // Flag 1 keeps the requested width of 100 and records it in both lockedWidth and
        // customWidth. The left margin stays at minus the game width.
        OFCView.UpdateWebViewSize(1, 100, 60, 1);
        ShadowLooper.idleMainLooper();
        place = (RelativeLayout.LayoutParams) page.getLayoutParams();
        assertArrayEquals(new int[] {100, 60, -width, 100, 100}, new int[] {place.width, place.height, place.leftMargin, page.lockedWidth, page.customWidth});
        OFCView.UpdateWebViewPos(1, 5, 6);
        // This time position 5, 6 is applied. With flag 0, the requested width of 100 is replaced
        // by the game width again; that width also becomes lockedWidth and turns clipping on.
        OFCView.UpdateWebViewSize(1, 100, 70, 0);
        ShadowLooper.idleMainLooper();
        place = (RelativeLayout.LayoutParams) page.getLayoutParams();
        assertArrayEquals(new int[] {width, 70, 5, 6, width}, new int[] {place.width, place.height, place.leftMargin, place.topMargin, page.lockedWidth});
        assertTrue(page.bNeedClip);

        OFCView.ChangeWebViewAlpha(1, 0.5f);
        OFCView.OnPause(1);
        OFCView.OnResume(1);
        OFCView.RemoveWebView(1);
        ShadowLooper.idleMainLooper();
        // Alpha 0.5 becomes a black background of alpha 127: 0.5 times 255 is 127.5, and the
        // fraction is dropped.
        assertEquals(Color.argb(127, 0, 0, 0), shadowOf(page).getBackgroundColor());
        assertTrue(shadowOf(page).wasOnPauseCalled() && shadowOf(page).wasOnResumeCalled());
        assertNull(page.getParent());
        OFCView.DestroyWebView(1);
        OFCView.AddWebView(1);
        ShadowLooper.idleMainLooper();
        // After DestroyWebView the id has no view left, so adding it again attaches nothing.
        assertNull(page.getParent());
    }

    @Test
    public void htmlAndCookiesAreLoadedIntoTheView() {
        CustomWebView page = shown(0);
        OFCView.LoadWebViewHTML(0, "<p>table</p>", "");
        ShadowLooper.idleMainLooper();
        // Loading HTML first clears the view, then loads the markup as data with a base URL.
        assertTrue(shadowOf(page).wasClearViewCalled());
        assertEquals("<p>table</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // Escaped markup is unescaped. When it mentions livecasino, the user agent gains the
        // inWrapper tag, and the iframe rule is rewritten to cap its width at 100% and fix it to
        // the game view's width in pixels.
        OFCView.LoadWebViewHTML(0, "&lt;b&gt;livecasino&lt;/b&gt;&lt;style&gt;iframe{width:1px}&lt;/style&gt;", "");
        ShadowLooper.idleMainLooper();
        assertTrue(page.getSettings().getUserAgentString().endsWith(" OFCPmobile android 1 1 LT inWrapper"));
        int width = ((ViewGroup) activity.findViewById(R.id.openglView)).getWidth();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.startsWith("<b>livecasino</b><style>iframe{max-width:100%;width:" + width + "px;"));
        // With empty HTML the second argument is loaded as a URL, with its &amp; entity unescaped.
        OFCView.LoadWebViewHTML(0, "", "https://casino.example/play?a=1&amp;b=2");
        ShadowLooper.idleMainLooper();
        assertEquals("https://casino.example/play?a=1&b=2", shadowOf(page).getLastLoadedUrl());

        // The cookie string is split at commas and each part is set for the URL's host; sid and
        // lang must arrive.
        OFCView.SyncWebViewCookies(0, "https://site.example/lobby", "sid=1,lang=en,lt");
        ShadowLooper.idleMainLooper();
        String cookies = CookieManager.getInstance().getCookie("site.example");
        assertTrue(cookies, cookies.contains("sid=1") && cookies.contains("lang=en"));
    }

    @Test
    public void finishedPagesReportToTheEngine() throws Exception {
        CustomWebView page = shown(0);
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, "https://site.example/0");
        // A finished page reports the web view's id, here 0, to the engine.
        Host.await("postnotificationwithint(WebViewLoaded, 0)");

        CookieManager.getInstance().setCookie("site.example", "sid=1");
        OFCView.LoadWebViewURL(0, "https://site.example/logout");
        ShadowLooper.idleMainLooper();
        // Finishing the logout page makes the engine clear and refresh the home view and reports
        // logout success. It also removes all cookies, so the one set above is gone.
        client.onPageFinished(page, "https://site.example/logout");
        Host.await("postnotification(HomeClearAndRefreshWebView)");
        assertTrue(Host.calls().contains("postnotification(OnLogOutSuccess)"));
        assertNull(CookieManager.getInstance().getCookie("site.example"));

        // For the live dealer JSON, the client injects script that passes the first pre element's
        // text to HTMLOUT. Calling processHTML directly plays that script's part, and the text
        // reaches the engine under the same notification name.
        client.onPageFinished(page, "https://site.example/livedealer.json");
        assertEquals("javascript:window.HTMLOUT.processHTML('OnLiveCasinoResponse', document.getElementsByTagName('pre')[0].innerHTML);", shadowOf(page).getLastLoadedUrl());
        ((LoadListener) shadowOf(page).getJavascriptInterface("HTMLOUT")).processHTML("OnLiveCasinoResponse", "{\"tables\":[]}");
        Host.await("notificationstring(OnLiveCasinoResponse, {\"tables\":[]})");

        // commit writes synchronously, so the stored login email and bonus code are readable when
        // the next pages finish.
        OFCLib.preferences.edit().putString("LoginEmail", "o'neil@site.example").putString("BonusCode", "B7").commit();
        client.onPageFinished(page, "https://site.example/login");
        // The saved email goes into the login field with its apostrophe escaped for the JavaScript
        // string.
        assertEquals("javascript:document.getElementsByName('login')[0].value='o\\'neil@site.example'", shadowOf(page).getLastLoadedUrl());
        client.onPageFinished(page, "https://site.example/deposit");
        assertEquals("javascript: (function(){document.getElementById('bonus_code').value ='B7';})();", shadowOf(page).getLastLoadedUrl());
        // A load error replaces the page with about:blank.
        client.onReceivedError(page, -2, "offline", "https://site.example/deposit");
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // Only the app's own host gets credentials and any other host is cancelled, so answers
        // hold cancel first, then the user name sent on proceed.
        client.onReceivedHttpAuthRequest(page, handler, "other.example", "site");
        client.onReceivedHttpAuthRequest(page, handler, "www.pokerapp.example", "site");
        assertEquals(List.of("cancel", "PLACEHOLDER_USER"), answers);
    }

    @Test
    public void linksGoToTheEngineTheBrowserOrTheView() throws Exception {
        CustomWebView page = shown(0);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // For a js-frame link, the engine gets the name after the prefix and the URL-decoded last
        // part, and the view loads nothing.
        assertTrue(client.shouldOverrideUrlLoading(page, "js-frame:OnBuyIn:x:table%207"));
        assertTrue(Host.calls().contains("webviewcallback(OnBuyIn, table 7)"));
        // OpenURL to an ordinary page starts a browsable VIEW intent for the decoded URL.
        client.shouldOverrideUrlLoading(page, "js-frame:OpenURL:x:https%3A%2F%2Fhelp.example%2F");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help.example/", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A package link on this other host is not downloaded, so no progress bar appears.
        client.shouldOverrideUrlLoading(page, "js-frame:OpenURL:x:https%3A%2F%2Fother.example%2Fc.apk");
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // Returning true keeps the web view from loading the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://site.example/livedealerback"));
        assertTrue(Host.calls().contains("postnotification(OnCasinoGameClose)"));
        OFCLib.preferences.edit().putString("ReferrerId", "r7").commit();
        // While the view is on another page, a register link is reloaded with the stored referrer
        // id as the trc query parameter.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://site.example/register"));
        assertEquals("https://site.example/register?trc=r7", shadowOf(page).getLastLoadedUrl());

        // Once the view is on the home page, login and register links are not loaded but reported
        // to the engine as button presses.
        page.loadUrl("https://site.example/home");
        assertTrue(client.shouldOverrideUrlLoading(page, "https://site.example/login"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://site.example/register"));
        assertTrue(Host.calls().containsAll(List.of("postnotification(HomeOnLoginButton)", "postnotification(HomeOnRegisterButton)")));
    }

    @Test
    public void chromeClientChoosesFilesAndReportsLoginConsoleMessages() throws Exception {
        CustomWebView page = shown(1);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        // Returning true means the client owns the callback, which must then receive an answer.
        assertTrue(chrome.onShowFileChooser(page, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result under FILECHOOSER_RESULTCODE, the code
        // onActivityResult matches to deliver the choice.
        assertEquals(OFCActivity.FILECHOOSER_RESULTCODE, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        activity.onActivityResult(OFCActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/7")));
        // An OK result hands the chosen URI to the callback as a one-element array.
        assertEquals(Uri.parse("content://photos/7"), chosen.get(0)[0]);
        chrome.onShowFileChooser(page, callback, null);
        activity.onActivityResult(OFCActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
        // A cancelled result still answers the callback, with null.
        assertNull(chosen.get(1));

        // A log line with no source that holds an email is taken as a login to save. A line from a
        // script file is ignored, so only one call is recorded.
        chrome.onConsoleMessage(new ConsoleMessage("player@site.example", "", 1, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("from a script", "https://site.example/app.js", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(List.of("webviewcallback(LoginForSaving, player@site.example)"), Host.calls());
    }

    @Test
    public void httpContentReachesTheEngineWithTheViewsCookies() throws Exception {
        Host.start();
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("User-Agent") + " | " + exchange.getRequestHeaders().getFirst("Cookie"));
            // The body holds a line break that the app removes before passing the text on, as the
            // expected notification shows.
            byte[] body = "{\"rake\":\n1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rake";
            CookieManager.getInstance().setCookie("127.0.0.1", "sid=9");
            OFCView.GetHTTPContentFromURL(url, "OnRake", "");
            Host.await("notificationstring(OnRake, {\"rake\":1})");
            // The fetch sends the app's tag alone as user agent, without the http.agent prefix the
            // web views carry. It also sends the cookies CookieManager holds for the host.
            assertEquals(List.of("OFCPmobile android 1 1 LT | sid=9"), seen);
        } finally {
            server.stop(0);
        }
        CookieManager.getInstance().setCookie("127.0.0.1", "sid=9");
        // Nothing listens on port 1, so the connection fails and the engine gets the notification
        // with an empty string.
        OFCView.GetHTTPContentFromURL("http://127.0.0.1:1/rake", "OnRake", "");
        Host.await("notificationstring(OnRake, )");
    }
}
