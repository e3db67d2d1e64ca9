/*
 * Steps run in order on the test thread, and each is followed by nextFrame so that the saved image
 * shows its effect.
 */
package jp.dralerix.poorgame;

import java.io.FileOutputStream;

import android.graphics.Bitmap;

import org.junit.Test;

/**
 * Plays the game from its launch: mvn -B test -Dtest=Start -Dtaps="x,y ms x,y ..." taps at x,y
 * (screen pixels) and waits ms between taps. After the launch and after each step, what the
 * screen shows is written to target/screen-N.png.
 */
public class Start extends GameRun {
    @Test
    public void play() throws Exception {
        int step = 0;
        save(step++);
        // An empty or missing property splits into one empty token, which is skipped.
        for (String s : System.getProperty("taps", "").trim().split("\\s+")) {
            if (s.isEmpty()) {
                continue;
            }
            if (s.contains(",")) {
                String[] xy = s.split(",");
                // A token that is malformed, such as "5," or "a,b", throws and ends the run.
                tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            } else {
                Thread.sleep(Long.parseLong(s));
            }
            nextFrame();
            save(step++);
        }
    }

    private void save(int step) throws Exception {
        String name = "target/screen-" + step + ".png";
        // The target folder must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(name)) {
            screen.getPostedFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + name);
    }
}
