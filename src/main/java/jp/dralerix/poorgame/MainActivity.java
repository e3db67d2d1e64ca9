/*
 * Sets up a full-screen window with no title bar and a translucent pixel format, then gives the
 * whole content area to a MoguraView, which runs the game from there.
 */
package jp.dralerix.poorgame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class MainActivity extends Activity{
    static Bitmap bgimage;
    static int width;
    static int height;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(new MoguraView(this));//MoguraViewというビューで表示する。
    }
}
