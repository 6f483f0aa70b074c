/*
 * Checks how the frame loop, touches, the keyboard, the back key and the lifecycle reach the
 * engine. GLThreadStandIn calls the view's surface and frame callbacks the way the GL thread
 * would. Engine calls come in from other threads, so a check that a call happened waits for it
 * with Host.await, which polls the log for up to 3 seconds. A check that a call did not happen
 * reads the log at a point where the test has already waited or made the order fixed.
 */
package com.ralnorel.pokerlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(HostRunner.class)
public class EngineInputTest {
    @After
    public void finish() {
        Host.finish();
    }

    @Test
    public void stepsStartAfterInitAndRenderFromTheSecondFrame() throws Exception {
        OFCActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        // The 300 ms wait gives any early step() time to appear, so its absence shows that steps
        // wait for the surface.
        Thread.sleep(300);
        assertFalse(Host.calls().contains("step()"));
        // Zeroing ForceRenderCount makes the frame count start fresh. The first drawFrame then
        // renders nothing, and render() appears from the second.
        OFCView.ForceRenderCount = 0;
        GLThreadStandIn.surfaceCreated(activity.mView, Host.WIDTH, Host.HEIGHT);
        Host.await("step()");
        GLThreadStandIn.drawFrame(activity.mView);
        assertFalse(Host.calls().contains("render()"));
        GLThreadStandIn.drawFrame(activity.mView);
        assertTrue(Host.calls().contains("render()"));
    }

    @Test
    public void surfaceChangeResizesThenMarksTheAppLoadedOnce() throws Exception {
        Thread.sleep(600); // the app_loaded timers of earlier starts have run
        OFCActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        GLThreadStandIn.surfaceCreated(activity.mView, Host.WIDTH, Host.HEIGHT);
        // Creating the surface resizes the engine to the host's 320 by 480 at once, before the app
        // is marked loaded.
        assertTrue(Host.calls().contains("resize(320, 480, 24)"));
        assertFalse(OFCLib.app_loaded);
        // app_loaded turns true later, together with the posting of NativeTextInputResetLastPos. A
        // second surface creation does not post it again, and the 700 ms wait leaves time for a
        // repeat to appear.
        Host.await("postnotification(NativeTextInputResetLastPos)");
        assertTrue(OFCLib.app_loaded);
        GLThreadStandIn.surfaceCreated(activity.mView, Host.WIDTH, Host.HEIGHT);
        Thread.sleep(700);
        assertEquals(1, Host.calls().stream().filter(c -> c.contains("NativeTextInputResetLastPos")).count());
    }

    @Test
    public void touchesReachTheEnginePerPointer() throws Exception {
        OFCView view = Host.start().mView;
        // The system recycles an event once it is handled, and reuses it for a later one.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocking the event queue lets the DOWN event be recycled and reused for an UP at x 90
        // before the engine reads it. The engine must still receive x 10, so the touch data has to
        // be captured when the touch arrives.
        view.queueEvent(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 40, 0);
        view.onTouchEvent(down);
        down.recycle();
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 40, 0);
        busy.countDown();
        Host.await("touchdown(0, 10, 40, 1.00)");
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 10;
        at[0].y = at[1].y = 40;
        at[1].x = 70;
        at[0].pressure = at[1].pressure = 1;
        // Pointer index 1 is packed into the action bits, so the second down is reported for
        // pointer id 1 at x 70.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(MotionEvent.obtain(0, 0, secondDown, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        Host.await("touchdown(1, 70, 40, 1.00)");
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        Host.await("touchmove(1, 70, 40, 1.00)");
        // A cancel reaches the engine as a touchup for pointer 0 at the cancel's position.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 12, 40, 0));
        Host.await("touchup(0, 12, 40, 1.00)");
        // Exactly two touchdowns show that the move and the cancel added none.
        assertEquals(2, Host.calls().stream().filter(c -> c.startsWith("touchdown")).count());
    }

    @Test
    public void hiddenFieldCarriesKeyboardInput() throws Exception {
        OFCActivity activity = Host.start();
        EditText field = activity.findViewById(R.id.editText1);
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // ShowKeyboard(2) gives the hidden field email-style input. The keyboard shows after a
        // delay, so the looper is advanced 200 ms.
        OFCView.ShowKeyboard(2);
        Host.idle(200);
        assertTrue(keyboard.isSoftInputVisible());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field.getInputType());
        // Each typed character is forwarded and then cleared from the field. Delete and DONE come
        // through as backspace and return.
        field.append("q");
        Host.await("ontextfieldinput(q)");
        assertEquals("", field.getText().toString());
        field.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        Host.await("ontextfieldinput(backspace)");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.await("ontextfieldinput(return)");
        OFCView.HideKeyboard();
        Host.idle(200);
        assertFalse(keyboard.isSoftInputVisible());
    }

    @Test
    public void backKeyReachesTheEngine() throws Exception {
        Host.start().onBackPressed();
        Host.await("backpressed()");
    }

    @Test
    public void pauseAndResumeFollowTheMutePref() throws Exception {
        OFCActivity activity = Host.start();
        // Pause hides the GL view and pauses both sound and engine.
        Host.running.pause();
        assertEquals(View.GONE, activity.mView.getVisibility());
        assertTrue(Host.calls().containsAll(java.util.Arrays.asList("pauseSound()", "pause()")));
        OFCLib.preferences.edit().putBoolean("MuteSound", true).commit();
        Host.mark();
        // On resume the engine resumes, and sound follows MuteSound: it is paused when muted and
        // resumed otherwise.
        Host.running.resume();
        assertEquals(View.VISIBLE, activity.mView.getVisibility());
        assertEquals(java.util.Arrays.asList("resume()", "pauseSound()"), Host.calls());
        OFCLib.preferences.edit().putBoolean("MuteSound", false).commit();
        Host.running.pause();
        Host.mark();
        Host.running.resume();
        assertEquals(java.util.Arrays.asList("resume()", "resumeSound()"), Host.calls());
        activity.mView.setVisibility(View.GONE);
        // Regaining window focus makes a hidden GL view visible again.
        activity.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, activity.mView.getVisibility());
        Host.mark();
        // A surface created within the same run does not reload. After a full stop and restart,
        // the next surface creation reloads once, and the one after it does not.
        GLThreadStandIn.surfaceCreated(activity.mView, Host.WIDTH, Host.HEIGHT);
        assertFalse(Host.calls().contains("reload()"));
        Host.running.pause().stop().restart().start().resume();
        GLThreadStandIn.surfaceCreated(activity.mView, Host.WIDTH, Host.HEIGHT);
        GLThreadStandIn.surfaceCreated(activity.mView, Host.WIDTH, Host.HEIGHT);
        assertEquals(1, Host.calls().stream().filter("reload()"::equals).count());
    }
}
