/*
 * Tests one Mogura on its own, with a fixed 80x48 image, through its hit tests and through tick
 * acting on its state field.
 */
package jp.dralerix.poorgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoguraTest {
    private Mogura mole() {
        // The hit tests are expected to span this image: with the mole at (100, 200), a tap at
        // (179, 247) still hits.
        Mogura.bmp[0] = Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888);
        return new Mogura(100, 200);
    }

    @Test
    public void hitAreasTakeOnlyRisingMoles() {
        Mogura m = mole();
        // A new mole starts hidden, with its state in (-500, 0].
        assertTrue(-500 < m.state && m.state <= 0);
        m.state = -1;
        assertFalse(m.isHit(140, 224));
        m.state = 0;
        assertFalse(m.isHit(100, 224));
        assertFalse(m.isHit(140, 248));
        assertFalse(m.isHitCrt(132, 224));
        assertFalse(m.isHitCrt(140, 228));
        // A centre hit sets state to 40, and after that neither test takes the mole.
        assertTrue(m.isHitCrt(133, 220));
        assertEquals(40, m.state);
        assertFalse(m.isHit(140, 224));
        // At 19 a plain hit still counts and moves state to 20, where a clean hit no longer does.
        m.state = 19;
        assertTrue(m.isHit(179, 247));
        assertEquals(20, m.state);
        assertFalse(m.isHitCrt(140, 224));
    }

    @Test
    public void tickHidesAfterEachShow() {
        Mogura m = mole();
        m.state = -1;
        m.tick();
        assertEquals(0, m.state);
        m.state = 17;
        m.tick();
        assertEquals(18, m.state);
        // From 18, 38 or 58, one tick hides the mole again.
        for (int last : new int[] {18, 38, 58}) {
            m.state = last;
            m.tick();
            assertTrue(-500 < m.state && m.state <= 0);
        }
    }
}
