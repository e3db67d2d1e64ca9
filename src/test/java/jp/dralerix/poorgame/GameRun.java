/*
 * Each test starts the real MainActivity, takes the MoguraView out of its content view and reads
 * frames through the ShadowScreen attached to it. Frames come from the game's own loop thread. The
 * tests therefore poll the posted frame count instead of driving the loop, and any exception that
 * thread throws is kept and checked after the test.
 */
package jp.dralerix.poorgame;

import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import jp.dralerix.poorgame.stubs.ShadowScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Launches MainActivity as Android does, sends taps through the window and waits for frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameRun {
    /**
     * Volatile because the loop thread writes it and the test thread reads it in leave.
     */
    static volatile Throwable loopFailure;
    ActivityController<MainActivity> controller;
    MoguraView view;
    ShadowScreen screen;

    @Before
    public void launch() throws InterruptedException {
        loopFailure = null;
        // Catches exceptions from threads that have no handler of their own, such as the game
        // loop, which would otherwise die without failing the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> loopFailure = e);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = (MoguraView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        screen = Shadow.extract(view);
        nextFrame();
    }

    @After
    public void leave() throws InterruptedException {
        // A test may already have destroyed the activity itself, and then it is not destroyed
        // twice.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Gives the loop time to stop, and to report a failure, before the check.
        Thread.sleep(150);
        assertNull(loopFailure);
    }

    void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for two more posted frames, so that at least one whole pass has run since the call. */
    Bitmap nextFrame() throws InterruptedException {
        int wanted = screen.getPostedFrames() + 2;
        // Polls at most 250 times at 20 ms, about 5 s, and on a timeout returns the last frame
        // without failing.
        for (int i = 0; i < 250 && screen.getPostedFrames() < wanted; i++) {
            Thread.sleep(20);
        }
        return screen.getPostedFrame();
    }
}
