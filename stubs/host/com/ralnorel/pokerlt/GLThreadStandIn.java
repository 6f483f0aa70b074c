/*
 * Stand-in for the part of the GL thread that needs a surface. Robolectric gives GLSurfaceView no
 * surface, so its GL thread never calls the renderer; this queues the renderer's calls onto that
 * same GL thread, as it would make them, and waits for each to run.
 */
package com.ralnorel.pokerlt;

import android.opengl.GLSurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GLThreadStandIn {

    /** The surface appears: onSurfaceCreated, then onSurfaceChanged with its size. */
    public static void surfaceCreated(OFCView view, int width, int height) {
        GLSurfaceView.Renderer renderer = view.m_renderer;
        onGlThread(view, () -> {
            // Null GL10 and EGLConfig: a renderer using either fails here, unlike on a real
            // surface.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        });
    }

    public static void drawFrame(OFCView view) {
        GLSurfaceView.Renderer renderer = view.m_renderer;
        onGlThread(view, () -> renderer.onDrawFrame(null));
    }

    static void onGlThread(OFCView view, Runnable call) {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS))
                throw new IllegalStateException("the GL thread did not run the call");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
