/*
 * Models one mole whose single state counter drives its hiding, rising, being struck and its
 * picture. Negative values count up toward zero while it is hidden, 0 to 19 is the rise, 20 onward
 * follows a normal hit and 40 onward follows a critical hit. tick advances the counter, the two
 * hit tests jump it forward, and draw maps it to one of the shared bitmaps.
 */
package jp.dralerix.poorgame;

import android.graphics.Bitmap;

public class Mogura {
    public int x, y;
    public int state;
    static public Bitmap[] bmp = new Bitmap[11];
    
    public Mogura(int sx, int sy) {
        x = sx;
        y = sy;
        // rand(500) yields 0 to 499, so a new mole waits up to 499 ticks before rising; at 0 it is
        // already up.
        state = -MoguraView.rand(500);
    }
    public boolean isHit(int tx, int ty) {
        // Only a rising mole (state 0 to 19) can be hit, and a struck one fails here, so it scores
        // once. The box is bmp[0]'s size for every frame.
        if (0 <= state && state < 20) {
            if (x < tx && tx < x + bmp[0].getWidth()) {
                if (y < ty && ty < y + bmp[0].getHeight()) {
                    state = 20;
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isHitCrt(int tx, int ty) {
        if (0 <= state && state < 20) {
         // 横方向の中央2割に当たればクリーンヒット
            if (x + bmp[0].getWidth()*4/10 < tx && tx < x + bmp[0].getWidth()*6/10) {
             // 縦方向の中央2割に当たればクリーンヒット
                if (y + bmp[0].getHeight()*4/10 < ty && ty < y + bmp[0].getHeight()*6/10) {
                    state = 40;
                    return true;
                }
            }
        }
        return false;
    }
    public void tick() {
        state++;
        // Each phase ends one count before the next range begins: 19, 39 and 59 send the mole back
        // into hiding with a fresh random delay.
        if (state == 19 || state == 39 || state == 59) {
            state = -MoguraView.rand(500);
        }
    }
    public void draw(Graphics g) {
        int c = 0;
        if (0 <= state && state < 3) {
            c = 5;
        } else if (3 <= state && state < 6) {
            c = 6;
        } else if (6 <= state && state < 9) {
            c = 7;
        } else if (9 <= state && state < 12) {
            c = 8;
        } else if (12 <= state && state < 15) {
            c = 9;
        } else if (15 <= state && state < 18) {
            c = 10;
        } else if (18 <= state && state < 20) {
            c = 10;
        } else if (20 <= state && state < 40) {
            c = 2;
        } else if (40 <= state && state < 42) {
            c = 3;
        } else if (42 <= state && state < 44) {
            c = 4;
        } else if (44 <= state && state < 46) {
            c = 3;
        } else if (46 <= state && state < 48) {
            c = 4;
        } else if (48 <= state && state < 50) {
            c = 3;
        } else if (50 <= state && state < 52) {
            c = 4;
        } else if (52 <= state && state < 54) {
            c = 3;
        } else if (54 <= state && state < 56) {
            c = 4;
        } else if (56 <= state && state < 58) {
            c = 3;
        } else if (58 <= state && state < 60) {
            c = 4;
        }
        g.drawBitmap(bmp[c], x, y);
    }
}
