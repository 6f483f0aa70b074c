/*
 * Tests the in-app update flow against a local HTTPS server that serves a temporary folder. The
 * version file there decides whether a dialog offers the update. Accepting it, or following an
 * update link from a web view, downloads the package into the cache and opens the system installer
 * through a content URI. Each test writes fresh package bytes and restarts the app through Host,
 * so the check made at start runs again.
 */
package com.ralnorel.pokerlt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

@RunWith(HostRunner.class)
public class UpdateTest {
    /** One server for all the tests, as the app keeps its connections to it alive. */
    private static Path folder;
    private static UpdateServer server;
    /**
     * Bytes of client.apk for the current test, compared with the downloaded file.
     */
    private byte[] apk;

    @Before
    public void serve() throws Exception {
        if (server == null) {
            folder = Files.createTempDirectory("updates");
            server = new UpdateServer(folder);
        }
        // FileProvider keeps each authority's folders in a static, and every test has new ones.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        // The nanoTime suffix makes each test's bytes differ, so a file left by an earlier
        // download cannot pass the byte comparison.
        apk = ("a new client " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        // The server maps a request to the file named by the path's last segment, so any URL
        // ending in client.apk gets these bytes.
        Files.write(folder.resolve("client.apk"), apk);
    }

    @After
    public void finish() throws Exception {
        Host.finish();
        // Without version.json the server answers 404, so a later start in any test finds no
        // update to offer.
        Files.deleteIfExists(folder.resolve("version.json"));
    }

    private void version(String json) throws Exception {
        Files.write(folder.resolve("version.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Restarts the app so its update check runs anew and settles pending work. Returns the newest
     * dialog, or null when none appeared since the reset.
     */
    private static AlertDialog checked() throws Exception {
        ShadowAlertDialog.reset();
        Host.finish();
        Host.start();
        Host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkOffersOnlyANewerVersionAnsweredAsJson() throws Exception {
        version("{\"version_code\":2,\"translations\":{\"en\":{\"update_app\":\"Update?\",\"ok\":\"Get it\",\"cancel\":\"Later\"},"
                + "\"lt\":{\"update_app\":\"Atnaujinti?\"}}}");
        // With Lithuanian as the default, the message comes from the lt block. The button text is
        // missing there, so it falls back to the en text, Get it.
        Locale.setDefault(new Locale("lt", "LT"));
        try {
            AlertDialog offer = checked();
            assertEquals("Atnaujinti?", shadowOf(offer).getMessage());
            assertEquals("Get it", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        } finally {
            // Restoring US keeps later tests in English, the language their expected texts use.
            Locale.setDefault(Locale.US);
        }
        version("{\"version_code\":1,\"translations\":{\"en\":{\"update_app\":\"Update?\",\"ok\":\"OK\",\"cancel\":\"Later\"}}}");
        // A version_code of 1 is not newer than the running app, so no dialog is shown.
        assertNull(checked());
        version("<html><body>{\"version_code\":2}</body></html>");
        // The server sends this body as text/html, and a JSON object inside an HTML page must not
        // count as an offer.
        assertNull(checked());
    }

    @Test
    public void okDownloadsTheUpdateAndOpensItsInstaller() throws Exception {
        version("{\"version_code\":2,\"translations\":{\"en\":{\"update_app\":\"Update?\",\"ok\":\"OK\",\"cancel\":\"Later\"}}}");
        AlertDialog offer = checked();
        OFCActivity activity = Host.running.get();
        Host.mark();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After one settle the download is under way: the engine was asked to save push
        // notifications, the progress bar shows and the game view is hidden. A second settle lets
        // the download finish.
        Host.settle();
        assertTrue(Host.calls().contains("savepushnotification()"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.openglView).getVisibility());
        Host.settle();
        assertDownloadedAndOffered(activity);
    }

    @Test
    public void apkLinkFromAWebViewIsDownloaded() throws Exception {
        OFCActivity activity = Host.start();
        OFCView.CreateWebView(false);
        OFCView.AddWebView(0);
        Host.settle();
        WebView page = Host.lastInGame(activity);
        String missing = "https://updates.example/poker/lt/missing.apk";
        // A link through the OpenURL bridge to a package on the update host that the server lacks
        // must end in a failure dialog.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "js-frame:OpenURL:link:" + URLEncoder.encode(missing, "UTF-8"));
        Host.settle();
        Host.settle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version could not be downloaded.", shadowOf(failed).getMessage());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Dismissing the failure removes the progress bar from layout and starts no installer.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String link = "https://updates.example/poker/lt/client.apk";
        // The same bridge call with an existing package is consumed by the client, reported to the
        // engine with the decoded URL and downloaded.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "js-frame:OpenURL:link:" + URLEncoder.encode(link, "UTF-8")));
        assertTrue(Host.calls().contains("webviewcallback(OpenURL, " + link + ")"));
        Host.settle();
        Host.settle();
        assertDownloadedAndOffered(activity);
    }

    /**
     * Checks the success dialog and that the cached file holds exactly this test's bytes. The
     * installer intent must view that file as an Android package through the app's FileProvider
     * authority under its cache path.
     */
    private void assertDownloadedAndOffered(OFCActivity activity) throws Exception {
        assertEquals("New version was downloaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        File downloaded = new File(activity.getCacheDir(), "betsafepokerlt.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.ralnorel.pokerlt.provider/cache/betsafepokerlt.apk", install.getData().toString());
    }
}
