package com.ralnorel.pokerlt;

import android.content.Intent;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import updateserver.UpdateServer;

/**
 * Starts the app in its host here: OFCActivity launched as the launcher would, then the GL
 * thread's first calls (stubs/host GLThreadStandIn), and prints what the engine stand-in received
 * in this start (the log's earlier lines are from earlier runs).
 * The update server stand-in serves stubs/updates for the length of the run; the app's background
 * tasks run in place, so its update check is over before the activity is up.
 * Run it with the README's start command; it is a start, not a test.
 */
@RunWith(HostRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Runs AsyncTasks inline, so the update check completes during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UpdateServer updates = new UpdateServer(Paths.get("stubs/updates"));
        // Marks before launch so only this start's calls are printed.
        Host.mark();
        OFCActivity activity = Robolectric.buildActivity(OFCActivity.class, launch).setup().get();
        OFCView view = activity.mView;
        // Uses the view's own size rather than Host's fixed 320 x 480.
        GLThreadStandIn.surfaceCreated(view, view.getWidth(), view.getHeight());
        // Two frames, because rendering starts only from the second frame.
        GLThreadStandIn.drawFrame(view);
        GLThreadStandIn.drawFrame(view);
        ShadowLooper.idleMainLooper();
        System.out.println("The engine stand-in received:");
        System.out.println(String.join("\n", Host.calls()));
        updates.close();
    }
}
