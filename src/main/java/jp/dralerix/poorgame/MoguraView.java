/*
 * Runs the whole whack-a-mole game on a SurfaceView: a worker thread started when the surface
 * appears loops every 50 ms, applying any pending scene change, drawing the background, ticking
 * and drawing the moles, and writing score, high score and time. Scenes move from title to play to
 * game over and back to play. The touch handler on the UI thread and the timer request changes
 * through the init field, and the loop applies them at the start of its next pass. The mole list
 * is shared between both threads and is locked where it is filled, cleared or hit-tested. The high
 * score is kept in the preferences file "pref" under "key".
 */
package jp.dralerix.poorgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

public class MoguraView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
    /**
     * These scene codes are also the values written into init to request a transition.
     */
    private static final int S_TITLE = 0;
    private static final int S_PLAY = 1;
    private static final int S_GAMEOVER = 2;
    //画面表示系のメンバ変数
    private SurfaceHolder holder;               // サーフェイスホルダー
    /**
     * Doubles as the loop's run flag: surfaceDestroyed sets it to null, and volatile makes the
     * loop thread see that.
     */
    private volatile Thread thread;             // スレッド
    private Graphics g;
    /**
     * init holds a requested scene (0 title, 1 play, 2 game over), or -1 when none is pending.
     * Starting at S_TITLE makes the first pass build the title and the mole list.
     */
    private int init = S_TITLE;
    //イメージ系メンバ変数
    private Rect src,dst;                       // 転送矩形
    //タイム計測変数
    private long endTime;                       // 終了時刻
    //画面遷移フラグ
    private int scene;                          // シーン（現在の状態）
    //スコア系メンバ変数
    private int score;
    /**
     * Seconds added to the remaining play time by critical hits; it is cleared only when
     * restarting from game over.
     */
    private int bonustime;
    //サウンド関係のメンバ変数
    private SoundPool mSoundPool;               // サウンドプール
    private SoundPool mSoundPoolBgm;            // サウンドプールBGM
    private int[] mSoundId = new int[2];        // サウンドIDを2つ格納する配列
    private int mSoundBgmId;                    // BGMのIDメンバ変数
    private int mBgmStreamId;                   // BGMのストリームID
    /**
     * Stays false until the first game over; after that, entering play resumes the paused BGM
     * stream instead of starting a new one.
     */
    private boolean bgmFlag = false;            // BGMの音フラグ
    //ランダム
    private static Random rand = new Random();
    //オブジェクト系
    public static ArrayList<Mogura> moguras;
    //背景画像メンバ変数
    private Bitmap bgTitle;
    private Bitmap bgPlay;
    private Bitmap bgGameover;
    private Bitmap btnPlay;
    //タイムメンバ変数
    private int time;
    //ハイスコアメンバ変数
    private int highScore;
    //SharedPreferences
    SharedPreferences pref;
    SharedPreferences.Editor e;
    public MoguraView(Context context) {
        super(context);
        Resources r = getResources();
        //画像読み込み
        Mogura.bmp[0]  = BitmapFactory.decodeResource(r, R.drawable.mogura0);
        Mogura.bmp[1]  = BitmapFactory.decodeResource(r, R.drawable.mogura1);
        Mogura.bmp[5]  = BitmapFactory.decodeResource(r, R.drawable.mogura5);
        Mogura.bmp[6]  = BitmapFactory.decodeResource(r, R.drawable.mogura6);
        Mogura.bmp[7]  = BitmapFactory.decodeResource(r, R.drawable.mogura7);
        Mogura.bmp[8]  = BitmapFactory.decodeResource(r, R.drawable.mogura8);
        Mogura.bmp[9]  = BitmapFactory.decodeResource(r, R.drawable.mogura9);
        Mogura.bmp[10] = BitmapFactory.decodeResource(r, R.drawable.mogura10);
        Mogura.bmp[2]  = BitmapFactory.decodeResource(r, R.drawable.mogura2);
        Mogura.bmp[3]  = BitmapFactory.decodeResource(r, R.drawable.mogura3);
        Mogura.bmp[4]  = BitmapFactory.decodeResource(r, R.drawable.mogura4);

        bgTitle = BitmapFactory.decodeResource(r, R.drawable.bgtitle);
        bgPlay = BitmapFactory.decodeResource(r, R.drawable.bgplay);
        bgGameover = BitmapFactory.decodeResource(r, R.drawable.bggameover);
        btnPlay = BitmapFactory.decodeResource(r, R.drawable.btnplay);
        
        // サウンドプール
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0); //第一引数が同時に再生できる音の数
        // Index 0 serves both the normal hit and the button clicks; index 1 is the critical hit.
        mSoundId[0] = mSoundPool.load(context, R.raw.sehit, 1);
        mSoundId[1] = mSoundPool.load(context, R.raw.sehitcrt, 1);
        // BGM
        mSoundPoolBgm = new SoundPool(1, AudioManager.STREAM_MUSIC, 0); //第一引数が同時に再生できる音の数
        mSoundBgmId = mSoundPoolBgm.load(context, R.raw.bgmplay, 1);
        
        holder = this.getHolder();
        // Registering the callback is what makes surfaceCreated start the game loop.
        holder.addCallback(this);
        g = new Graphics(holder);
        score = 0;
        bonustime = 0;
        endTime = 0;
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new loop thread is started each time the surface is created.
        thread = new Thread(this);
        thread.start();
        // Resumes the streams paused by autoPause in surfaceDestroyed.
        mSoundPoolBgm.autoResume();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loop must be done with the surface before this returns.
        Thread running = thread;
        // Clearing the field ends the loop's while condition; join then waits for the current pass
        // to finish with the surface. An interrupt skips the wait.
        thread = null;
        try {
            running.join();
        } catch (InterruptedException e) {
        }
        mSoundPoolBgm.autoPause();
        mSoundPool.autoPause();
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After release these pools cannot be used again.
        mSoundPoolBgm.release();
        mSoundPool.release();
    }
    @Override
    public void run() {
        while (thread != null) {
            // Applying the request at the top of a pass keeps scene changes on the loop thread,
            // between frames.
            if (init >= 0) {
                scene = init;
                // Reset so the request is applied only once.
                init = -1;
                if (scene == S_TITLE) {
                    // Since init starts at S_TITLE, the first pass creates the mole list here,
                    // before anything else uses it.
                    score = 0;
                    //初期化処理
                    moguras = new ArrayList<Mogura>();
                    endTime = 0;
                } else if (scene == S_PLAY) {
                    // Play lasts 30 seconds plus any bonus seconds; the remaining time is derived
                    // from endTime further down.
                    endTime = System.currentTimeMillis() + 30000;//30秒
                    // The first play starts the BGM at 0.2 volume on both channels, looping
                    // forever (-1), and saves the stream id for pause and resume.
                    if (!bgmFlag) {
                        //bgmの初期化と開始
                        mBgmStreamId = mSoundPoolBgm.play(mSoundBgmId, 0.2f, 0.2f, 1, -1, 1.0f);
                    } else {
                        mSoundPoolBgm.resume(mBgmStreamId);
                    }
                    //魔王の初期化
                    int ny = getHeight() / 10;
                    // Spawns 10 rows of two moles, one in each half of the screen. For a 720x1280
                    // view, rows start at y 128 and step 80 down to 848. Left x falls in 0..279
                    // and right x in 360..639. rand needs getWidth()/2 - 80 to be positive.
                    synchronized (moguras) {
                        // Locked because the touch handler iterates this list on the UI thread.
                        for (int y = 0; y < 10; y++) {
                            moguras.add(new Mogura(rand(getWidth() / 2 - 80),          ny));
                            moguras.add(new Mogura(getWidth() / 2 + rand(getWidth() / 2 - 80), ny));
                            ny += getHeight() / 16;//但しこれは画面縮小後の場合、都合良く縦横の比率が変わっているので、小さく表示されてしまう、修正要。
                        }
                    }
                } else if (scene == S_GAMEOVER) {
                    // Pausing and setting bgmFlag together make the next play resume this same
                    // stream.
                    mSoundPoolBgm.pause(mBgmStreamId);
                    bgmFlag = true;
                    endTime = System.currentTimeMillis() + 3000;
                    synchronized (moguras) {
                        // Emptying the list keeps the game over screen free of moles; play refills
                        // it on restart.
                        moguras.clear();
                    }
                }
            }
            //画面描画・ループ処理
            if (scene == S_TITLE) {
                // Each scene branch locks the canvas once per pass and keeps it in Graphics.canvas
                // for the drawing that follows.
                Graphics.canvas = holder.lockCanvas();
                int w = bgTitle.getWidth();
                int h = bgTitle.getHeight();
                src = new Rect(0, 0, w, h);
                dst = new Rect(0, 0, getWidth(), getHeight());
                //src、画像全体。dst、画面全体
                Graphics.canvas.drawBitmap(bgTitle, src, dst, null);
                //BUTTON PLAY
                Graphics.canvas.drawBitmap(btnPlay, getWidth()/2, getHeight()*7/10, null);
            } else if (scene == S_PLAY) {
                Graphics.canvas = holder.lockCanvas();
                int w = bgPlay.getWidth();
                int h = bgPlay.getHeight();
                src = new Rect(0, 0, w, h);
                dst = new Rect(0, 0, getWidth(), getHeight());
                Graphics.canvas.drawBitmap(bgPlay, src, dst, null);
            } else if (scene == S_GAMEOVER) {
                Graphics.canvas = holder.lockCanvas();
                int w = bgGameover.getWidth();
                int h = bgGameover.getHeight();
                src = new Rect(0, 0, w, h);
                dst = new Rect(0, 0, getWidth(), getHeight());
                Graphics.canvas.drawBitmap(bgGameover, src, dst, null);
                //BUTTON PLAY
                Graphics.canvas.drawBitmap(btnPlay, getWidth()/2, getHeight()*7/10, null);
            }
            //魔王描画・ループ
            int i;
            // Moles only advance during play. Tick comes before draw, so a mole reset by tick is
            // drawn as bmp[0] in the same pass.
            for (i = 0; i < moguras.size(); i++) {
                if (scene == S_PLAY) {
                    moguras.get(i).tick();
                }
                moguras.get(i).draw(g);
            }
            //テキスト表示
            String str;
            //SCORE
            if (scene == S_PLAY) {
                g.setColor(Color.rgb(255, 0, 0));
                g.setFontSize(getHeight() / 36);
                str = "SCORE";
                // Centres the label in a 120-pixel column on the left edge.
                g.drawString(str, (120 - g.stringWidth(str)) / 2 , getHeight() / 36);
                str = "  " + score;
                g.setFontSize(getHeight() / 12);
                g.drawString(str, (120 - g.stringWidth(str)) / 20 , getHeight() / 8);
            }
            //MYSCORE
            if (scene == S_GAMEOVER) {
                g.setColor(Color.rgb(255, 0, 0));
                g.setFontSize(getHeight() / 12);
                str = "SCORE:" + score;
                g.drawString(str, 20, getHeight() / 10);
                //ハイスコア
                highScore = 0;
                // Runs on every game over pass. The stored best is read, then the larger of it and
                // score is written back, while the value read is the one shown. Example: stored
                // 800 and score 1200 writes 1200 but draws HIGHSCORE:800 for one pass, then 1200
                // from the next pass on.
                pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                highScore = pref.getInt("key", 0);
                pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                e = pref.edit();
                if (score > highScore) {
                    e.putInt("key", score);//ハイスコア更新
                } else {
                    e.putInt("key", highScore);
                }
                e.commit();
                g.setColor(Color.rgb(255, 0, 0));
                g.setFontSize(getHeight() / 12);
                str = "HIGHSCORE:" + highScore;
                
                // Right-aligned, 20 pixels from the right edge.
                g.drawString(str, getWidth() - g.stringWidth(str) - 20, getHeight() / 10);
                
            }
            //ハイスコアのみ
            if (scene == S_TITLE) {
                pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                highScore = pref.getInt("key", 0);
                g.setColor(Color.rgb(255, 0, 0));
                g.setFontSize(getHeight() / 12);
                str = "HIGHSCORE:" + highScore;
                g.drawString(str, getWidth() - g.stringWidth(str) - 20, getHeight() / 10);
            }
            //TIME
            g.setColor(Color.rgb(255, 255, 255));
            g.setFontSize(getHeight() / 36);
            // Outside play, an empty label is drawn in place of "Time".
            str = "";
            if (scene == S_PLAY) {
                str = "Time";
            }
            g.drawString(str, getWidth() - 120 + (120 - g.stringWidth(str)) / 2, getHeight() / 36);
            
            g.setFontSize(getHeight() / 12);
            str = "";
            // The cast applies to the millisecond difference, then division truncates toward zero.
            // Example: 4500 ms left gives 4, and with bonustime 6 the display shows 10.
            time = (int) (endTime - System.currentTimeMillis()) / 1000;
            time += bonustime;
            if (scene == S_PLAY) {
                if (time <= 0) {
                    str = "";
                    // Setting init rather than scene lets the next pass perform the game over
                    // setup.
                    init = S_GAMEOVER;
                } else if (time < 10) {
                    // One-digit values get one more leading space than two-digit values.
                    str = "    " + time;
                } else {
                    str = "   " + time;
                }
            }
            g.drawString(str, getWidth() - 120 + (120 - g.stringWidth(str)) / 70 , getHeight() / 8);
            g.unlock();
            
            try {
                // The 50 ms pause sets the tick rate that mole timings are counted in.
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }
    //タッチ処理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Mole hit tests use these truncated ints, while the button tests below use the float
        // coordinates.
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (scene == S_TITLE) {
                    // This rectangle matches where the PLAY button is drawn: its left edge at half
                    // the width, its top at 70 percent of the height, with strict bounds.
                    if (getWidth()/2 < event.getX() && event.getX() < btnPlay.getWidth()+getWidth()/2) {
                        if (getHeight()*7/10 < event.getY() && event.getY() < btnPlay.getHeight()+getHeight()*7/10) {
                            mSoundPool.play(mSoundId[0], 1.0f, 1.0f, 0, 0, 1);//タイトル画面のクリック音
                            // Only a request; the loop sets the 30-second end time and spawns the
                            // moles.
                            init = S_PLAY;
                        }
                    }
                } else if (scene == S_PLAY) {
                    //自動再生再開
                    mSoundPool.autoResume();//なんか最初の一回いらないような
                    int i;
                    //魔王の当たり判定
                    synchronized (moguras) {
                        // Locked because the loop thread fills and clears the list. Every mole
                        // under the touch point scores, so overlapping moles can all count from
                        // one tap.
                        for (i = 0; i < moguras.size(); i++) {
                            // The critical check comes first because its centre region lies inside
                            // the normal hit box. On success the state becomes 40 and continue
                            // skips the normal check.
                            if (moguras.get(i).isHitCrt(x, y)) {
                                score += 300;
                                bonustime += 3;
                                mSoundPool.play(mSoundId[1], 1.0f, 1.0f, 0, 0, 1);
                                continue;
                            }
                            if (moguras.get(i).isHit(x, y)) {
                                score += 100;
                                mSoundPool.play(mSoundId[0], 1.0f, 1.0f, 0, 0, 1);
                            }
                        }
                    }
                } else if (scene == S_GAMEOVER) {
                    if (getWidth()/2 < event.getX() && event.getX() < btnPlay.getWidth()+getWidth()/2) {
                        if (getHeight()*7/10 < event.getY() && event.getY() < btnPlay.getHeight()+getHeight()*7/10) {
                            mSoundPool.play(mSoundId[0], 1.0f, 1.0f, 0, 0, 1);//ゲームオーバー画面のクリック音
                            // Both are cleared before the restart; the loop's play branch then
                            // respawns the moles and sets a new end time.
                            score = 0;
                            bonustime = 0;
                            init = S_PLAY;
                        }
                    }
                }
                break;
        }
        // Returning true consumes every event, so later actions of the gesture keep coming to this
        // view.
        return true;
    }
    //ランダム定義
    public static int rand(int num) {
        // >>> 1 clears the sign bit, giving 0 to 2^31-1, so the remainder falls in 0..num-1 for
        // positive num. Example: num 500 and a shifted value of 1234 give 234. num 0 throws
        // ArithmeticException.
        return (rand.nextInt() >>> 1) % num;
    }
    
}
