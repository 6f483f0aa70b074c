package com.ralnorel.pokerlt;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/** Tests' helper: starts the app as its host would and reads what the engine stand-in received. */
final class Host {
    static final int WIDTH = 320, HEIGHT = 480;
    /**
     * OFC_LOG must be set. Without it, Paths.get throws and class setup fails.
     */
    private static final Path LOG = Paths.get(System.getenv("OFC_LOG"));
    /**
     * A single thread, so an empty task submitted last finishes only after every task queued
     * before it.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    static ActivityController<OFCActivity> running;
    private static long mark;

    /** A first creation of the app from this intent. */
    static OFCActivity launch(Intent intent) {
        // These statics survive between tests in the shared sandbox, so they are reset to make
        // each launch a first creation.
        OFCActivity.ActivityCreated = false;
        OFCActivity.m_bWasInBackground = false;
        OFCLib.app_loaded = false;
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Marks before setup so calls() covers everything this start sends.
        mark();
        running = Robolectric.buildActivity(OFCActivity.class, intent).setup();
        return running.get();
    }

    /** Ends the app that a test started, and so its GL thread. */
    static void finish() {
        if (running != null)
            running.pause().stop().destroy();
        running = null;
    }

    /** Launched from the launcher, with its GL surface created, its frame loop started and loaded. */
    static OFCActivity start() {
        OFCActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        GLThreadStandIn.surfaceCreated(activity.mView, WIDTH, HEIGHT);
        try {
            await("step()");
            await("postnotification(NativeTextInputResetLastPos)");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return activity;
    }

    /** The view last added to the game's view (openglView). */
    static <T extends View> T lastInGame(OFCActivity activity) {
        ViewGroup game = activity.findViewById(R.id.openglView);
        // Unchecked cast: if T is the wrong type, it fails with ClassCastException where the
        // caller assigns the result.
        return (T) game.getChildAt(game.getChildCount() - 1);
    }

    /** Lets the app's background tasks finish, then runs what they posted to the UI thread. */
    static void settle() throws Exception {
        background.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Engine calls are read from here on. */
    static void mark() {
        // The mark is a byte offset into the log, which is only appended to. A missing log counts
        // as offset 0.
        mark = Files.exists(LOG) ? LOG.toFile().length() : 0;
    }

    static List<String> calls() {
        try {
            byte[] all = Files.exists(LOG) ? Files.readAllBytes(LOG) : new byte[0];
            // Reads only the bytes after the mark. The int casts limit the log to 2 GB.
            String since = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
            // An empty tail gives an empty list rather than one empty string.
            return since.isEmpty() ? Arrays.asList() : Arrays.asList(since.split("\n"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to 3 s, running the UI thread's tasks, for the engine to receive this call. */
    static void await(String call) throws InterruptedException {
        // Polls in real time every 20 ms. Each pass runs UI tasks, since calls may be made from
        // work posted there.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (calls().contains(call))
                return;
        }
        fail("the engine did not receive " + call + "; it received " + calls());
    }
}
