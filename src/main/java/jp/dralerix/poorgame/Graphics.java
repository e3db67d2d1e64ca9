/*
 * One anti-aliased Paint holds the colour and text size, so each setColor or setFontSize lasts for
 * every later drawString and stringWidth until changed, while images are drawn without it.
 */
package jp.dralerix.poorgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

/**
 * Draws texts and images on the frame's canvas. The loop sets canvas from holder.lockCanvas() at
 * the start of each frame, and unlock() posts it back through the holder.
 */
public class Graphics {
    /**
     * Static, so every Graphics shares it; the draw methods and unlock use whichever canvas was
     * assigned last.
     */
    public static Canvas canvas;                // フレームのキャンバス
    private SurfaceHolder holder;               // サーフェイスホルダー
    private Paint paint = new Paint();          // 文字の色と大きさ
    public Graphics(SurfaceHolder holder) {
        this.holder = holder;
        paint.setAntiAlias(true);
    }
    public void setColor(int color) {
        paint.setColor(color);
    }
    public void setFontSize(int size) {
        paint.setTextSize(size);
    }
    // y is the baseline of the text.
    public void drawString(String str, int x, int y) {
        canvas.drawText(str, x, y, paint);
    }
    public int stringWidth(String str) {
        // measureText gives a float and the cast cuts it down, so a width of 47.8 comes back as
        // 47.
        return (int) paint.measureText(str);
    }
    public void drawBitmap(Bitmap bmp, int x, int y) {
        canvas.drawBitmap(bmp, x, y, null);
    }
    public void unlock() {
        holder.unlockCanvasAndPost(canvas);
    }
}
