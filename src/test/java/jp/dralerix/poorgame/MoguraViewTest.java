/*
 * Drives the whole game through taps on the window. It checks the results through fields read by
 * reflection, through sounds recorded by Robolectric's SoundPool shadow and through pixels of the
 * posted frames. Scenes are read from the view's scene field: 0 before play, 1 during a round, 2
 * at game over.
 */
package jp.dralerix.poorgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Tests of what the game does, each from the launch of MainActivity on a 480x800 screen. */
public class MoguraViewTest extends GameRun {
    private static final int W = 480, H = 800;
    /**
     * PLAY_X, PLAY_Y is (250, 570), a point just inside the play button;
     * playStartsRoundOfTwentyMoles checks that a tap 20 px further left or 12 px higher misses it.
     */
    private static final int PLAY_X = W / 2 + 10, PLAY_Y = H * 7 / 10 + 10;
    /**
     * These are exact ARGB values the frames must hold: HOLE for an empty hole, HIT for a plain
     * hit, and BLINK or BLINK2 for a cleanly hit mole.
     */
    private static final int HOLE = 0xff1a0f05, HIT = 0xffe02020, BLINK = 0xffffd700, BLINK2 = Color.WHITE;

    private int field(String name) {
        // Reads a private int of the view by name, so a renamed field fails only here, when the
        // test runs.
        return ReflectionHelpers.<Integer>getField(view, name);
    }

    private ShadowSoundPool pool(String name) {
        // Wraps the named SoundPool field in its shadow, which records every play.
        return Shadow.extract(ReflectionHelpers.getField(view, name));
    }

    private SharedPreferences pref() {
        // These are the preferences the view stores its best score in, under the name key.
        return controller.get().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /** Whether the color stands anywhere in the frame's rectangle. */
    private static boolean shows(Bitmap frame, int color, int left, int top, int right, int bottom) {
        // Right and bottom are exclusive, and the scan stops at the first matching pixel.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (frame.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startRound() throws InterruptedException {
        tap(PLAY_X, PLAY_Y);
        nextFrame();
        // Clears the sound played by the start tap, so that a test counts only its own sounds.
        pool("mSoundPool").clearPlayed();
    }

    /** Raises mole i and taps its centre, a clean hit. */
    private Mogura cleanHit(int i) {
        Mogura m = MoguraView.moguras.get(i);
        // State 0 puts the mole at the start of its rise, where a tap at its centre, 40 and 24 px
        // in, is a clean hit.
        m.state = 0;
        tap(m.x + 40, m.y + 24);
        return m;
    }

    private void waitForGameOver(long limit) throws InterruptedException {
        // Polls every 20 ms until scene 2 or the limit; a timeout is not a failure here, because
        // the caller asserts the scene.
        for (long end = System.currentTimeMillis() + limit; field("scene") != 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // One more frame, so that the game-over screen has been drawn.
        nextFrame();
    }

    @Test
    public void launchShowsTitleWithStoredBest() throws InterruptedException {
        Window window = controller.get().getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(W, view.getWidth());
        assertEquals(H, view.getHeight());
        assertEquals(0, field("highScore"));
        // The best score is written after launch, and it reaches highScore by the next frames, so
        // the title reads it while it runs and not only at launch.
        pref().edit().putInt("key", 1234).commit();
        Bitmap frame = nextFrame();
        assertEquals(1234, field("highScore"));
        // The bottom-right corner shows the scene's background colour; the round and game over
        // each have their own.
        assertEquals(0xff14285a, frame.getPixel(W - 1, H - 1));
        assertEquals(0xfff0c020, frame.getPixel(PLAY_X, PLAY_Y));
        assertTrue(shows(frame, Color.RED, W / 2, 0, W, H / 10));
    }

    @Test
    public void playStartsRoundOfTwentyMoles() throws InterruptedException {
        // Both taps miss the button, so the scene stays 0 and no sound plays.
        tap(PLAY_X - 20, PLAY_Y);
        tap(PLAY_X, H * 7 / 10 - 2);
        nextFrame();
        assertEquals(0, field("scene"));
        assertFalse(pool("mSoundPool").wasResourcePlayed(R.raw.sehit));

        tap(PLAY_X, PLAY_Y);
        // The sound plays within the tap itself, before any frame.
        assertTrue(pool("mSoundPool").wasResourcePlayed(R.raw.sehit));
        Bitmap frame = nextFrame();
        assertEquals(1, field("scene"));
        // A loop value of -1 repeats the music until it is stopped.
        assertEquals(-1, pool("mSoundPoolBgm").getResourcePlaybacks(R.raw.bgmplay).get(0).loop);
        assertEquals(20, MoguraView.moguras.size());
        for (int i = 0; i < 20; i++) {
            Mogura m = MoguraView.moguras.get(i);
            // Moles fill ten rows 50 px apart, starting at y 80; mole 5 is in row 2, at 80 + 2 *
            // 50 = 180.
            assertEquals(H / 10 + i / 2 * (H / 16), m.y);
            assertTrue(i % 2 == 0 ? m.x < W / 2 - 80 : W / 2 <= m.x && m.x < W - 80);
        }
        // 30 s are set; the loop shows whole seconds left, cut down, from its first pass on.
        assertTrue(field("time") >= 29);
        assertEquals(0xff1e4a1e, frame.getPixel(W - 1, H - 1));
        assertTrue(shows(frame, Color.RED, 0, 0, 120, H / 8));
        assertTrue(shows(frame, Color.WHITE, W - 120, 0, W, H / 8));
        Mogura hidden = MoguraView.moguras.get(19);
        // The hole colour is checked only while mole 19 is well into its hidden wait, with state
        // below -10.
        if (hidden.state < -10) {
            assertEquals(HOLE, frame.getPixel(hidden.x + 40, hidden.y + 40));
        }
    }

    @Test
    public void hitsScore() throws InterruptedException {
        startRound();
        Mogura hit = MoguraView.moguras.get(0);
        hit.state = 0;
        // A corner of a rising mole is a plain hit worth 100; the centre hit that follows adds 300
        // and sets bonustime to 3.
        tap(hit.x + 2, hit.y + 2);
        assertEquals(100, field("score"));
        assertTrue(pool("mSoundPool").wasResourcePlayed(R.raw.sehit));
        Mogura clean = cleanHit(3);
        assertEquals(400, field("score"));
        assertEquals(3, field("bonustime"));
        assertTrue(pool("mSoundPool").wasResourcePlayed(R.raw.sehitcrt));
        Bitmap frame = nextFrame();
        // The plain hit shows HIT, and the clean hit shows either blink colour, depending on when
        // the frame was drawn.
        assertEquals(HIT, frame.getPixel(hit.x + 40, hit.y + 24));
        int blink = frame.getPixel(clean.x + 40, clean.y + 24);
        assertTrue(blink == BLINK || blink == BLINK2);
    }

    @Test
    public void tapsOnNoRisingMoleScoreNothing() throws InterruptedException {
        startRound();
        Mogura hit = cleanHit(0);
        // A second tap on a mole already hit, a tap on no mole and taps on hidden moles all leave
        // only the 300 of the one clean hit.
        tap(hit.x + 40, hit.y + 24);
        tap(hit.x + 2, hit.y + 2);
        tap(5, 5);
        for (Mogura m : MoguraView.moguras) {
            if (m.state < -10) {
                tap(m.x + 40, m.y + 24);
            }
        }
        assertEquals(300, field("score"));
        assertEquals(1, pool("mSoundPool").getResourcePlaybacks(R.raw.sehitcrt).size());
        assertFalse(pool("mSoundPool").wasResourcePlayed(R.raw.sehit));
    }

    @Test
    public void roundEndsInGameOverAndStoresBest() throws InterruptedException {
        startRound();
        long start = System.currentTimeMillis();
        cleanHit(0);
        waitForGameOver(40000);
        assertEquals(2, field("scene"));
        assertTrue(System.currentTimeMillis() - start >= 32000);
        assertTrue(MoguraView.moguras.isEmpty());
        // The best score saved is the 300 of the single clean hit.
        assertEquals(300, pref().getInt("key", 0));
        Bitmap frame = nextFrame();
        // Game over has its own background, and its play button sits where the title's does.
        assertEquals(0xff2a2a2a, frame.getPixel(W - 1, H - 1));
        assertEquals(0xfff0c020, frame.getPixel(PLAY_X, PLAY_Y));
        assertTrue(shows(frame, Color.RED, 0, 0, W, H / 10));
    }

    @Test
    public void playOnGameOverStartsFreshRound() throws InterruptedException {
        startRound();
        cleanHit(0);
        // roundEndsInGameOverAndStoresBest waits out the real 30 s; here the time runs out at once.
        ReflectionHelpers.setField(view, "endTime", System.currentTimeMillis() - 4000);
        waitForGameOver(2000);
        assertEquals(2, field("scene"));
        tap(PLAY_X, PLAY_Y);
        // The tap resets score and bonustime at once, and the new round's twenty moles are there
        // by the next frame.
        assertEquals(0, field("score"));
        assertEquals(0, field("bonustime"));
        nextFrame();
        assertEquals(1, field("scene"));
        assertEquals(20, MoguraView.moguras.size());
        assertTrue(field("time") <= 30);
    }

    @Test
    public void leavingEndsLoopAndReleasesPools() throws InterruptedException {
        startRound();
        Object sounds = ReflectionHelpers.getField(view, "mSoundPool");
        Object bgm = ReflectionHelpers.getField(view, "mSoundPoolBgm");
        // Going to the background and back: the surface is destroyed and created again. The loop
        // has ended when surfaceDestroyed returns, and comes back with the sound pools in use.
        Thread loop = ReflectionHelpers.getField(view, "thread");
        view.surfaceDestroyed(view.getHolder());
        assertFalse(loop.isAlive());
        view.surfaceCreated(view.getHolder());
        nextFrame();
        assertEquals(1, field("scene"));
        // A state other than 0 means the pools are still usable after the surface was created
        // again.
        assertNotEquals(0, (int) ReflectionHelpers.<Integer>getField(sounds, "mState"));
        assertNotEquals(0, (int) ReflectionHelpers.<Integer>getField(bgm, "mState"));
        controller.pause().stop().destroy();
        Thread.sleep(150);
        // The frame count taken after destroy must not change over the next 200 ms, which shows
        // that the loop no longer posts.
        int frames = screen.getPostedFrames();
        Thread.sleep(200);
        assertEquals(frames, screen.getPostedFrames());
        // PlayerBase marks a released player with state 0.
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(sounds, "mState"));
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(bgm, "mState"));
    }
}
