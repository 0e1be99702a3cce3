/*
 * Runs a vertical bouncing game on a SurfaceView: a droid steered by tilt() bounces on platforms,
 * while the platforms, clouds and bonus item scroll down under it, and the distance scrolled
 * becomes the score. The constructor scales gravity and bounce speed to the display, loads sounds
 * and preferences, and builds the GameLoop thread. surfaceCreated places every entity, resets
 * score and effects, and starts that thread. updatePhysics advances the droid, sky, platforms and
 * bonus in that order, because the later steps read mSceneryMoving and the droid speed set by the
 * first; onDraw then paints the result. Vertical positions count upward from the bottom of the
 * surface, and catching a bonus changes shared static gravity or bounce values for a few landings.
 */
package com.synotra.dj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	// Static fields
	private static final String TAG = "DroidJump";

	private static final boolean DEBUG_TRACE = false;
	
	private static final boolean DEBUG_MODE = false;
	
	/**
	 * Speed limit in pixels per second for moving platforms; each recycled platform past twice
	 * SCORE_LEVEL1 gets a random speed between minus and plus this value.
	 */
	private static final float MAX_PF_VELOCITY = 100;

	/**
	 * The constructor reassigns this and BOUNCE_SPEED from the display height, so these literals
	 * are only start values.
	 */
	static float GRAVITY =  700;  // Gravity (meters/sec^2) Pixels / sec^2
	
	/**
	 * Below this score a fall off the bottom costs nothing: the droid bounces back without
	 * spending an extra life or ending the game.
	 */
	static final long NO_FALL_SCORE = 150;  // New game at the beginning
	
	/**
	 * With the scaled gravity, a normal bounce peaks at v²/2g = 480H/1400, about a third of the
	 * display height H whatever the screen.
	 */
	static float BOUNCE_SPEED = 480;  // Bounce speed (meters/sec) Pixels/sec
	
	static final long SCORE_LEVEL2 = 30000;
	/**
	 * Length of one sky brightness phase; past it, stars and a UFO may replace clouds, and
	 * platform gaps reach their largest size. Platforms start moving past twice this score.
	 */
	static final long SCORE_LEVEL1 = 20000;
	

	
	/**
	 * Bonus kinds serve both as values of mCurrentEffect and as indexes into EFFECTS_IMG_RES and
	 * mEffectsBitmaps, and END_EFFECT is their count.
	 */
	static final int EXTRA_LIFE_EFFECT = 0;
	static final int DONUT_EFFECT = 1;
	static final int FROYO_EFFECT = 2;
	static final int GINGER_EFFECT = 3;
	static final int UMBRELLA_EFFECT = 4;
	static final int APPLE_EFFECT = 5;
	static final int W7_EFFECT = 6;
	/**
	 * Not a bonus kind: applyEffect stores it in mCurrentEffect only to pick the toast text when
	 * an extra life is caught with MAX_EXTRA_LIFE already held.
	 */
	static final int EXTRA_LIFE_EFFECT_FULL = 20;
	static final int MAX_EXTRA_LIFE = 3;
		
	// Sounds when hit a platform, take a bonus and fall back
	static final int SOUND_BOUNCE = 1;
	static final int SOUND_BONUS = 2;
	static final int SOUND_FALL = 3;
	
	// Bonus points for some effects
	static final long DONUT_BONUS = 300;
	static final long FROYO_BONUS = 600;

	
	private static final int MAX_PLATFORMS = 15;
	private static final int MAX_CLOUDS = 3;
	/**
	 * Number of landings that a timed bonus (GINGER_EFFECT, UMBRELLA_EFFECT, APPLE_EFFECT,
	 * W7_EFFECT) lasts at most before resetEffects undoes it.
	 */
	static final int EFFECT_BOUNCE_DURATION = 5;
	/**
	 * Measured in score, not time: a new bonus item spawns once mScore exceeds mScoreEffect by
	 * more than this.
	 */
	static final long EFFECT_DURATION = 700;
	static final int END_EFFECT = 7;
		
	/**
	 * Index 0 is drawn just after a platform landing; 1 and 2 are for positive and other
	 * horizontal speed; 3 and 4 are the same pair when falling under changed gravity.
	 */
	private static final int[] DROID_IMG_RES = { R.drawable.android1, R.drawable.android2,
			R.drawable.android3, R.drawable.android4, R.drawable.android5 };

	// Bitmaps for the droid in all possible moves
	private Bitmap[] mDroidBitmaps = null;
	
	private static final int[] EFFECTS_IMG_RES = {
			R.drawable.extralife,
			R.drawable.donut,
			R.drawable.froyo,
			R.drawable.ginger,
			R.drawable.umbrella,
			R.drawable.apple,
			R.drawable.win7};

	/**
	 * Kind of the most recently spawned bonus item, -1 before the first spawn. applyEffect acts on
	 * it and mUpdateResults reads it when the toast runs.
	 */
	static int mCurrentEffect = -1;
	
	/**
	 * The constructor sets RGB_565 here before any init method decodes, so every bitmap loaded in
	 * this class has no alpha channel and uses 16 bits per pixel.
	 */
	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	// Members
	public GameLoop mGameLoop = null;

	private GameEntity mDroid = null;

	private GameEntity[] mPlatforms = null;

	private GameEntity[] mSky = null;


	private final int mDefaultSkyColor = Color.rgb(100, 200, 245);
	private int mSkyColor = mDefaultSkyColor;
	
	/**
	 * Working sky color in HSV; only the brightness at index 2 changes, in updatePhysics.
	 */
	final float[] mSkyHSV = new float[3];
	
	// Sky color
	final float[] mDefaultSkyHSV = { 198.62068f, 0.59183675f, 0.9607843f };
	
	/**
	 * mDefaultSkyHSV is the HSV form of rgb(100, 200, 245), with brightness 245/255, so this is
	 * the ceiling the sky brightness returns to.
	 */
	final float mDefaultSkyValue = mDefaultSkyHSV[2];
	
	private Bitmap[] mSkyObjectsBitmaps = null;
	private Bitmap mCloudBitmap = null;
	private GameActivity mContext = null;
	
	// Scaling of the accelerometer tilt
	private float mTiltValue = 9;
	
	private boolean mSoundActivated = true;
	
	private Paint mPaintBlack;
	private Paint mPaintRed;
	
	private Bitmap[] mEffectsBitmaps = null;
	int mCurrentEffectBounce = 0;
	/**
	 * Score at the last bonus spawn; starting at -500 with EFFECT_DURATION 700 makes the first
	 * item appear once the score passes 200.
	 */
	long mScoreEffect = -500;
	/**
	 * 1 normally, -1 under APPLE_EFFECT, which inverts steering in tilt().
	 */
	float mTiltEffect = 1.0f;
	/**
	 * Ranges from 0 to MAX_EXTRA_LIFE; drawEffects draws one icon per life.
	 */
	int mExtraLife = 0; 
	/**
	 * mCurrentEffectEntity is the active timed bonus icon in the top-right corner,
	 * mExtraLifeEntity is one icon drawn once per life, and mNewEffectEntity is the spinning item
	 * the droid can catch; all get their bitmaps later.
	 */
	GameEntity mCurrentEffectEntity = new GameEntity(null);
	GameEntity mExtraLifeEntity = new GameEntity(null);
	GameEntity mNewEffectEntity = new GameEntity(null);

	private SoundManager mSoundManager;

	/**
	 * Surface size in pixels; every init method places entities by it, so surfaceCreated reads it
	 * before calling them.
	 */
	public static float mHEIGHT = 0;

	public static float mWIDTH = 0;
	
	private final Random mRandom = new Random();
	
	/**
	 * Set on landing together with the droid height at that moment; while the droid stays within
	 * half its height of mYCollided, the squashed bitmap 0 is shown. updateSkyPhysics clears it
	 * whenever the scene scrolls.
	 */
	boolean mCollided = false;
	
	float mYCollided = 0;
	
	public long mScore = 0;   // Init to default score
	
	long mCurrentHighScore = 0;
	
	private int mFrameCounter;

	private int mFps;

	private long mStartMillis;

	private float mLastTime;
	
	/**
	 * Set by updateDroidPhysics when the droid cannot move itself (at mid-surface or below the
	 * bottom); the later steps then scroll everything by the droid speed instead.
	 */
	private boolean mSceneryMoving = false;
	
	/**
	 * During the game-over scroll, this stays true while any platform is still below half the
	 * surface.
	 */
	private boolean mGameContinue= true;
	
	/**
	 * Set once on a fatal fall; after that, platform landings are ignored and the closing scroll
	 * runs.
	 */
	private boolean mGameOver = false;
	
	/**
	 * Bound to the Looper of the thread that constructs the view; the toasts are posted through
	 * it.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Shows the toast for mCurrentEffect as read when the runnable runs; a value with no case,
	 * such as -1, shows nothing, and nothing is shown while GameActivity.mCtxt is null.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (GameActivity.mCtxt != null) {
				String toasttxt = null;
				switch (mCurrentEffect) {
				case EXTRA_LIFE_EFFECT:
					toasttxt = "Extra life!";
					break;
				case DONUT_EFFECT:
					toasttxt = "Donut Bonus: 300";
					break;
				case FROYO_EFFECT:
					toasttxt = "Froyo Bonus: 600";
					break;
				case GINGER_EFFECT:
					toasttxt = "Gingerbread Man Boost!";
					break;
				case UMBRELLA_EFFECT:
					toasttxt = "Umbrella!";
					break;
				case APPLE_EFFECT:
					toasttxt = "ohhh! inversed commands!";
					break;
				case W7_EFFECT:
					toasttxt = "ohhh! high gravity...";
					break;
				case EXTRA_LIFE_EFFECT_FULL:
					toasttxt = "Max Extra life Reached!";
					break;
				}
				if (toasttxt != null) {
					Toast toast = Toast.makeText(GameActivity.mCtxt, toasttxt,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, (int) (mWIDTH / 4), 0);
					toast.show();
				}
			}
		}
	};

	/**
	 * Posted when a fall is absorbed by an extra life, just before the count drops.
	 */
	final Runnable mPostToast = new Runnable() {
		public void run() {
			if (GameActivity.mCtxt != null) {
				Toast toast = Toast.makeText(GameActivity.mCtxt,
						"Extra Life used!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, (int) (mWIDTH / 4), 0);
				toast.show();
			}
		}
	};


	public GameView(Context context) {
		super(context);

		// This view can only be built from a GameActivity; any other Context makes the cast throw
		// ClassCastException.
		mContext = (GameActivity) context;
		
		// Notify the SurfaceHolder that you'd like to receive
		// SurfaceHolder callbacks
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		mPaintBlack = new Paint();
		mPaintBlack.setTextSize(22);
		mPaintBlack.setColor(Color.BLACK);
		mPaintRed = new Paint();
		mPaintRed.setTextSize(22);
		mPaintRed.setColor(Color.RED);

		// Only surfaceCreated calls the init methods, and it reads the size again first, so
		// nothing depends on these early values.
		mHEIGHT = getHeight();
		mWIDTH = getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		final float def_screen_height = 480f;

		// Example: an 800-pixel-high display gives 700 * 800 / 480 ≈ 1166.7 pixels/s² and a bounce
		// speed of 800 pixels/s, so the peak is about 274 pixels.
		GRAVITY = 700f * dm.heightPixels / def_screen_height;
		BOUNCE_SPEED = dm.heightPixels;
				
		// Init the sound manager
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(getContext());		
		
		mSoundManager.addSound(SOUND_BOUNCE, R.raw.sound2);
		mSoundManager.addSound(SOUND_BONUS, R.raw.ting);
		mSoundManager.addSound(SOUND_FALL, R.raw.sound3);
		
		sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// Brightness at index 2 stays 0 until updatePhysics first sets it, which happens only once
		// the score passes SCORE_LEVEL1; that is also when mSkyColor starts being derived from
		// this array.
		mSkyHSV[0] = mDefaultSkyHSV[0];
		mSkyHSV[1] = mDefaultSkyHSV[1];
		
		
		// Look into SharedPrefernce for Key "tilt_preference" to fetch the accelerometer-scaling-value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // The value is stored as a string, and one that is not a number makes parseFloat throw
        // NumberFormatException. It scales steering speed in tilt() and divides out of the droid's
        // lean.
        mTiltValue = Float.parseFloat(prefs.getString("tilt_preference", "9"));
        
        mSoundActivated = prefs.getBoolean("sound_preference", true);

        // create thread only; it's started in surfaceCreated()
		mGameLoop = new GameLoop(holder, this);
	}

	/**
	 * Decodes the droid bitmaps only once, then places the droid at the centre of the surface
	 * rising at half the bounce speed, so each new surface starts with a short climb.
	 */
	private void initDroid() {

		if (mDroidBitmaps == null) {
			mDroidBitmaps = new Bitmap[DROID_IMG_RES.length];
			for (int i = 0; i < DROID_IMG_RES.length; i++) {

				mDroidBitmaps[i] = BitmapFactory.decodeResource(getResources(),
						DROID_IMG_RES[i], sBitmapOptions);
			}
		}

		if (mDroid == null) {
			mDroid = new GameEntity(mDroidBitmaps[1]);
		}

		mDroid.locationX = mWIDTH / 2;
		mDroid.locationY = mHEIGHT / 2;
		mDroid.velocityY = BOUNCE_SPEED / 2;
		mDroid.visible = true;
	}

	/**
	 * Loads the bonus bitmaps on the first call only; later calls return at once. The extra-life
	 * icon is set up here a single time, and drawEffects recomputes its x every frame.
	 */
	private void initEffects() {

		if (mEffectsBitmaps == null) {
			mEffectsBitmaps = new Bitmap[EFFECTS_IMG_RES.length];
			for (int i = 0; i < EFFECTS_IMG_RES.length; i++) {

				mEffectsBitmaps[i] = BitmapFactory.decodeResource(getResources(),
						EFFECTS_IMG_RES[i], sBitmapOptions);
			}
		} else {
			return;
		}
		
		mExtraLifeEntity.visible = true;
		mExtraLifeEntity.setBitmap(mEffectsBitmaps[EXTRA_LIFE_EFFECT]);
		mExtraLifeEntity.locationX = mWIDTH - mExtraLifeEntity.width;
		mExtraLifeEntity.locationY = mHEIGHT - mExtraLifeEntity.height;
				
	}
	
	
	/**
	 * Stacks the platforms upward from the bottom, each one three platform heights plus a random
	 * amount under mHEIGHT / 10 above the one before. Example: with 20-pixel platforms on an
	 * 800-pixel surface, each platform lands 60 to 139 pixels above the previous one.
	 */
	private void initPlatforms() {
		
		float currentHeight = 0;
		
		if (mPlatforms == null) {
			mPlatforms = new GameEntity[MAX_PLATFORMS];

			Bitmap platform_bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.eclair, sBitmapOptions);

			for (int i = 0; i < MAX_PLATFORMS; i++) {
				
				mPlatforms[i] = new GameEntity(platform_bmp);
			}
		}

		for (int i = 0; i < MAX_PLATFORMS; i++) {
			
			// nextInt throws on a bound below 1, so this needs mWIDTH and mHEIGHT taken from a
			// real surface; x may start up to half a platform width left of the edge.
			mPlatforms[i].locationX = mRandom.nextInt((int) (mWIDTH * 0.9))
					- mPlatforms[i].width / 2;

			mPlatforms[i].locationY = currentHeight + mPlatforms[i].height * 3
					+ mRandom.nextInt((int) (mHEIGHT / 10));

			currentHeight = mPlatforms[i].locationY;

			mPlatforms[i].visible = true;
		}

	}
	
	/**
	 * Stacks the clouds the same way, three cloud heights plus up to a third of the surface apart,
	 * each drifting at a random speed from -20 to 20 pixels per second. The star and UFO bitmaps
	 * are loaded once, for use past SCORE_LEVEL1.
	 */
	private void initSky() {
		
		float currentHeight = 0;
		
		if (mSky == null) {
			mSky = new GameEntity[MAX_CLOUDS];
			
			mCloudBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.cloud, sBitmapOptions);
			
			for (int i = 0; i < MAX_CLOUDS; i++) {
				
				mSky[i] = new GameEntity(mCloudBitmap);
			}
		}
		
		if (mSkyObjectsBitmaps == null) {
			mSkyObjectsBitmaps = new Bitmap[3];
			mSkyObjectsBitmaps[0] = BitmapFactory.decodeResource(getResources(),
					R.drawable.falling_star1, sBitmapOptions);
			mSkyObjectsBitmaps[1] = BitmapFactory.decodeResource(getResources(),
					R.drawable.falling_star2, sBitmapOptions);
			mSkyObjectsBitmaps[2] = BitmapFactory.decodeResource(getResources(),
					R.drawable.ufo, sBitmapOptions);
		}
		
		for (int i = 0; i < MAX_CLOUDS; i++) {
			
			float cloudspeed = (float) (Math.random() * 40 - 20);
			
			mSky[i].locationX = mRandom.nextInt((int)mWIDTH) - mSky[i].width / 2;
			mSky[i].locationY = currentHeight + mSky[i].height * 3
					+ mRandom.nextInt((int)(mHEIGHT / 3));
			currentHeight = mSky[i].locationY;
			
			mSky[i].visible = true;
			
			mSky[i].velocityX = cloudspeed;

		}

	}
	/**
	 * Renders the whole scene.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// Android Canvas has (0, 0) in upper left corner
		
		canvas.drawColor(mSkyColor);
		// Each call paints over the earlier ones, so the droid and the score text end up above the
		// platforms and the sky.
		drawSky(canvas);
		drawPlatforms(canvas);
		drawEffects(canvas);
		drawDroid(canvas);
		drawTexts(canvas);
	}

	/**
	 * Only flags the loop and does not wait for its thread; mPaused tells resumeGame that a pause
	 * is pending.
	 */
	public void pauseGame() {
		if (mGameLoop != null) {
			mGameLoop.mPaused = true;
			mGameLoop.setRunning(false);
		}
	}

	/**
	 * Does nothing unless pauseGame ran first. Resetting mLastTime keeps the paused time out of
	 * the first step.
	 */
	public void resumeGame() {
		if (mGameLoop != null) {
			if (mGameLoop.mPaused) {
				mLastTime = SystemClock.uptimeMillis();
				mGameLoop.mPaused = false;
				// The loop that pauseGame() stopped may still be in its last pass: wait for it to end.
				while (!mGameLoop.mRunning && mGameLoop.isAlive()) {
					try {
						mGameLoop.join();
					} catch (InterruptedException e) {
					}
				}
				// A Java thread cannot be started twice, so a loop that has ended is replaced by a
				// new one on the same holder.
				if (mGameLoop.getState() == Thread.State.TERMINATED) {
					mGameLoop = new GameLoop(getHolder(), this);
					// Tell the thread that it should run
					mGameLoop.setRunning(true);
					mGameLoop.start();
				} else {
					// Resume the thread: a running loop goes on, one not started yet is started in
					// surfaceCreated()
					mGameLoop.setRunning(true);
				}
			}
		}
	}
	
	/**
	 * Update the "physics" of the scene, i.e. things that shouldn't be
	 * calculated each time onDraw is called.
	 */
	public void updatePhysics() {

		float time = SystemClock.uptimeMillis();

		float timeDelta = time - mLastTime;

		// A call within 12 ms of the last update changes nothing, including mLastTime, so updates
		// happen at most once per 12 ms.
		if (timeDelta < 12) {  // 16 => 60 Hz   16 = 62.5 Hz  15 = 66Hz 12 = 80Hz
			return;
		}
		
		// Convert from milliseconds to seconds
		float timeDeltaSeconds = (mLastTime > 0) ? timeDelta * 0.001f : 0f;

		// A mLastTime of 0 or less gives a zero step. Example: a 30 ms gap gives 0.03 s, while a
		// 250 ms stall is cut to 0.1 s.
		if (timeDeltaSeconds > 0.1f) {
			timeDeltaSeconds = 0.1f; // Don't go faster than 100ms
		}

		mLastTime = time;

		// updateDroidPhysics sets this again, so it must run before the sky, platform and effect
		// steps that read it.
		mSceneryMoving = false;
		
		updateDroidPhysics(timeDeltaSeconds);
		updateSkyPhysics(timeDeltaSeconds);
		updatePlatformsPhysics(timeDeltaSeconds);
		updateEffectsPhysics(timeDeltaSeconds);
		
		// Past SCORE_LEVEL1, the brightness cycles in phases of SCORE_LEVEL1 points: phase 1
		// darkens, phase 2 brightens back, and phase 0 keeps the last value. Example: score 25000
		// is phase 1 with remainder 5000, giving 0.9608 - 0.25 = 0.7108; score 45000 is phase 2,
		// giving 0.9608 - 15000/20000 = 0.2108.
		if (mScore > SCORE_LEVEL1) {
			
			int soleil = (int) (mScore / SCORE_LEVEL1) % 3;
			
			long reste = mScore % SCORE_LEVEL1;
			switch (soleil) {
			case 1:
				mSkyHSV[2] = mDefaultSkyValue
						- (reste) / ((float) SCORE_LEVEL1);
				break;
			case 2:
				mSkyHSV[2] = mDefaultSkyValue
						- (SCORE_LEVEL1 - reste) / ((float) SCORE_LEVEL1);
				break;
			}
			// Phase 1 can subtract nearly 1, more than the default brightness, so the value is
			// clamped to 0..mDefaultSkyValue before becoming the sky color.
			if (mSkyHSV[2] < 0) {
				mSkyHSV[2] = 0;
			} else if (mSkyHSV[2] > mDefaultSkyValue) {
				mSkyHSV[2] = mDefaultSkyValue;
			}
				mSkyColor = Color.HSVToColor(mSkyHSV);

		}
	}

	/*
	 * Callback invoked when the surface dimensions change.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Do nothing.
	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface starts a fresh game: entities, score, effects and extra lives are all
		// reset here.
		mLastTime = SystemClock.uptimeMillis();
		mHEIGHT = getHeight();
		mWIDTH = getWidth();

		initDroid();
		initPlatforms();
		initEffects();
		initSky();
		mScore = 0;
		mCurrentHighScore = getContext()
				.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getLong("highscore", 0);

		// This also copies the scaled GRAVITY and BOUNCE_SPEED into mCurrentGravity and
		// mCurrentBounceSpeed, which hold the unscaled start values until it runs.
		resetEffects();
		
		mExtraLife = 0;
		mScoreEffect = -500;

		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		if (mGameLoop.getState() == Thread.State.TERMINATED) {
			mGameLoop = new GameLoop(holder, this);
			// Tell the thread that it should run
			mGameLoop.setRunning(true);
			mGameLoop.start();
		} else {
			mGameLoop.setRunning(true);
			// Start/resume the thread
			mGameLoop.start();
		}

	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and cause a null pointer
		// exception

		// Tell the thread to stop gently
		mGameLoop.setRunning(false);
		// Don't kill: wait for the thread to finish
		boolean retry = true;
		while (retry) {
			try {
				mGameLoop.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}

		}

	}

	/**
	 * Render the Droid.
	 */
	private void drawDroid(Canvas canvas) {
		mDroid.draw(canvas, mDroid.faceAngle);
	}

	
	/**
	 * Render the Platforms.
	 */
	private void drawPlatforms(Canvas canvas) {
		for (int i = 0; i < MAX_PLATFORMS; i++) {
			GameEntity platform = mPlatforms[i];
			platform.draw(canvas, platform.faceAngle);
		}

	}
	
	/**
	 * Render the Effects.
	 */
	private void drawEffects(Canvas canvas) {
		
		if (mNewEffectEntity.visible) {
			mNewEffectEntity.draw(canvas, mNewEffectEntity.moveAngle);
		}
		
		// Life icons are drawn right to left from the right edge, shifted left by the bonus icon
		// when one is shown. Example: on a 480-wide surface with a 32-pixel life icon, a 40-pixel
		// bonus icon and two lives, the icons go at x 408 and 376.
		float extralife_location = mWIDTH - mExtraLifeEntity.width;

		if (mCurrentEffectEntity.visible) {
			mCurrentEffectEntity.draw(canvas, 0);
			extralife_location -= mCurrentEffectEntity.width;
		}
		
		mExtraLifeEntity.locationX = extralife_location;
		
		for (int i = 0; i < mExtraLife; i++) {
			mExtraLifeEntity.draw(canvas, 0);
			mExtraLifeEntity.locationX -= mExtraLifeEntity.width;
		}

	}

	/**
	 * Render the sky.
	 */
	private void drawSky(Canvas canvas) {
		for (int i = 0; i < MAX_CLOUDS; i++) {
			mSky[i].draw(canvas, 0);
		}

	}

	private void drawTexts(Canvas canvas) {
		canvas.drawText(String.valueOf(mScore), 30, 50, mPaintRed);
		canvas.drawText("H:", 10, 30, mPaintBlack);
		canvas.drawText(String.valueOf(mCurrentHighScore), 40, 30, mPaintBlack);
	}

	/**
	 * Moves the droid, applies gravity, handles wrapping, landings, falls and bonus pickup, then
	 * builds its drawing matrix. The droid moves itself only while it is above the bottom and its
	 * next step stays below mid-surface; otherwise it holds still and the other steps scroll the
	 * scene, which is how climbing turns into score.
	 */
	private void updateDroidPhysics(float timeDeltaSeconds) {
		// Update height ...
		if (mDroid.locationY > 0
				&& mDroid.locationY + (mDroid.velocityY * timeDeltaSeconds) < mHEIGHT / 2) {
			mDroid.locationY += mDroid.velocityY * timeDeltaSeconds;
		} else {

			mSceneryMoving = true;
		}

		// Apply gravity (the effect gravity when falling, normal gravity otherwise)

		if (mDroid.velocityY < 0) {
			// Rising always uses GRAVITY, so UMBRELLA_EFFECT's quarter gravity slows only the
			// descent.
			mDroid.velocityY -= mCurrentGravity * timeDeltaSeconds;
		} else {
			mDroid.velocityY -= GRAVITY * timeDeltaSeconds;
		}

		// fix speed
		if (mDroid.velocityY < -BOUNCE_SPEED) {
			// The falling speed is capped at the normal bounce speed, such as -800 pixels/s on an
			// 800-pixel display.
			mDroid.velocityY = -BOUNCE_SPEED;
		}

		// Update width (to allow rotation around the center)
		mDroid.locationX += mDroid.velocityX * timeDeltaSeconds;
		
		// Wrapping the droid from left to right and right to left
		if (mDroid.locationX < -mDroid.width && mDroid.velocityX < 0) {
			mDroid.locationX = mWIDTH;
		} else if (mDroid.locationX > mWIDTH) {
			mDroid.locationX = -mDroid.width;
		}

		// // check for collision with a platform
		for (int i = 0; i < mPlatforms.length; i++) {

			if (mGameOver) {  // ignore collision if game over 
				break;
			}
			
			// A landing counts only while falling, and the first platform hit wins;
			// mCurrentBounceSpeed lets GINGER_EFFECT and W7_EFFECT change the bounce.
			if (mDroid.velocityY < 0 && checkCollisionPlateform(mDroid, mPlatforms[i])) {
				mDroid.velocityY = mCurrentBounceSpeed;
				
				mCollided = true;
				mYCollided = mDroid.locationY;

				if (mSoundActivated) {
					mSoundManager.playSound(SOUND_BOUNCE);
				}
				
				// Each landing spends one bounce of a timed bonus, and when the count reaches zero
				// every effect is reset.
				if (mCurrentEffectBounce > 0) {
					mCurrentEffectBounce--;
					if (mCurrentEffectBounce == 0)
						resetEffects();
				}

				break;
			}

		}
		
		// Once resetEffects has run, mCurrentGravity differs from GRAVITY only under
		// UMBRELLA_EFFECT.
		if (mCurrentGravity != GRAVITY && mDroid.velocityY < 0) {
			
			if (mDroid.velocityX > 0) {
				mDroid.bitmap = mDroidBitmaps[3];
			} else {
				mDroid.bitmap = mDroidBitmaps[4];
			} 
		} else {
			if (mDroid.velocityX > 0) {
				mDroid.bitmap = mDroidBitmaps[1];
			} else {
				mDroid.bitmap = mDroidBitmaps[2];
			}
		}
		// Checked after the bitmap choice, so the squashed bitmap 0 overrides it for the first
		// half droid-height of the rise; past that the flag drops.
		if (mCollided) {
			if (Math.abs(mYCollided - mDroid.locationY) < mDroid.height / 2) {
				mDroid.bitmap = mDroidBitmaps[0];
			} else {
				mCollided = false;
			}
		}
		// Check for a fall (once: the game that is over stays over, with one fall sound)
		if (mDroid.locationY < 0 && !mGameOver) {  

			// Do something if no extralife remaining
			if( mExtraLife <= 0 && mScore >= NO_FALL_SCORE) {
				// Reached only by a fall at score NO_FALL_SCORE or more with no extra life left.
				// Example: a fall at score 100 bounces back, while one at 150 ends the game.
				mGameOver = true;
				if (mSoundActivated) {
					mSoundManager.playSound(SOUND_FALL);
				}
			} else {
				// Reset all current Effects and bounce as is nothing happened
				resetEffects();
				// The rescue bounce starts from height 1, so the next update does not see the
				// droid below the bottom again.
				mDroid.velocityY = mCurrentBounceSpeed;
				mDroid.locationY = 1f;
				if (mExtraLife > 0) {
					mHandler.post(mPostToast);
					mExtraLife--;
				}
				if (mSoundActivated) {
					mSoundManager.playSound(SOUND_BOUNCE);
				}
			}
		}

		// check collision
		if (mNewEffectEntity.visible && checkCollision(mDroid, mNewEffectEntity)){
			
			// Catching the item cancels any running effect before applyEffect applies the kind in
			// mCurrentEffect, so timed effects never stack.
			mNewEffectEntity.visible = false;
			
			resetEffects();
			
			applyEffect();
		}
			
		// Update face angle
		mDroid.matrix.reset();
		// Converts the upward-from-bottom locationY to a canvas row, then rotates about the sprite
		// centre by faceAngle degrees.
		mDroid.matrix.postTranslate(mDroid.locationX, mHEIGHT - mDroid.locationY - mDroid.height);
		// tilt() builds velocityX from mTiltValue and mTiltEffect, so dividing them out makes the
		// lean follow the raw tilt. Example: with mTiltValue 9 and a tilt of 2, velocityX is -18
		// and the angle is -0.6 degrees, and it is the same under APPLE_EFFECT.
		mDroid.faceAngle = 0.3f * mDroid.velocityX / (mTiltEffect * mTiltValue);
		mDroid.matrix.postRotate(mDroid.faceAngle, mDroid.locationX
				+ mDroid.width / 2, mHEIGHT - (mDroid.locationY + mDroid.height / 2));
		
	}
	
	private void updateSkyPhysics(float timeDeltaSeconds) {
		int skylen = mSky.length;

		for (int i = 0; i < skylen; i++) {

			GameEntity cloud = mSky[i];

			// Items with zero speed are stars or the UFO and stay in place, while clouds drift and
			// wrap around the sides.
			if (cloud.velocityX != 0) {

				cloud.locationX += cloud.velocityX * timeDeltaSeconds;

				if (cloud.locationX > mWIDTH) {
					cloud.locationX = -cloud.width;
				}
				
				if (cloud.locationX < -cloud.width) {
					cloud.locationX = mWIDTH;
				}
			}
		}

		if (mSceneryMoving) {
			
			float max = 0;
			mCollided = false;
			// Move the clouds
			for (int i = 0; i < skylen; i++) {

				GameEntity cloud = mSky[i];

				// Clouds scroll at a third of the platforms' speed for depth; a negative velocityY
				// moves them up instead.
				cloud.locationY -= mDroid.velocityY * timeDeltaSeconds / 3f;

				if (cloud.locationY > max)
					max = cloud.locationY;
			}

			for (int i = 0; i < skylen; i++) {

				GameEntity cloud = mSky[i];

				float cloudspeed = (float) (Math.random() * 40 - 20);

				// A cloud more than 50 pixels below the bottom is recycled above the highest one,
				// stacked as in initSky.
				if (cloud.locationY < -50) {
					
					cloud.locationX = (float) (Math.random() * mWIDTH - cloud.width / 2);

					cloud.locationY = (float) (cloud.height * 3
							+ Math.random() * mHEIGHT / 3.0) + max;
					max = cloud.locationY;
					
					if (mScore > SCORE_LEVEL1) {
						int soleil = (int) (mScore / SCORE_LEVEL1) % 3;
						
						// random runs from 0 to 21: 16 to 18 pick bitmap 1, 19 and 20 bitmap 0,
						// and 21 the UFO, so 6 of 22 recycled items become still objects in phases
						// 1 and 2.
						int random =  (int) (Math.random() * 22);
						
						if (soleil > 0 && random > 15) {
							// Star or UFO, standing still
							cloud.locationX = (float) (Math.random() * mWIDTH * 0.8f);
							cloud.velocityX = 0;
							
							if (random > 20) {  // UFO
								cloud.bitmap = mSkyObjectsBitmaps[2];								
							} else if (random > 18) {
								cloud.bitmap = mSkyObjectsBitmaps[0];						
							} else {
								cloud.bitmap = mSkyObjectsBitmaps[1];
							}
						} else {
							cloud.bitmap = mCloudBitmap;
							cloud.velocityX = cloudspeed;
						}
						
					} else {
						cloud.bitmap = mCloudBitmap;
						cloud.velocityX = cloudspeed;
					}
				}
			}
		} else if (mGameOver) {  // move up anyway
			
			// Move the clouds
			float delta = mDroid.velocityY * timeDeltaSeconds / 3f;
			for (int i = 0; i < skylen; i++) {

				GameEntity cloud = mSky[i];
				cloud.locationY -= delta;
			}
		}
	}

	private void updatePlatformsPhysics(float timeDeltaSeconds) {
		// Moves the platforms (for high score > SCORE_LEVEL)
		for (int i = 0; i < MAX_PLATFORMS; i++) {

			GameEntity pf = mPlatforms[i];
			// Update position, if this platform has moving velocity.
			if (pf.velocityX != 0) {

				pf.locationX += pf.velocityX * timeDeltaSeconds;

				// Bounce (change direction if off the left or right surface)
				if (pf.locationX < 0 && pf.velocityX < 0
						|| pf.locationX > mWIDTH - pf.width
						&& pf.velocityX > 0) {

					// The platform reverses at either edge and is clamped back into 0..mWIDTH -
					// width.
					pf.velocityX = -pf.velocityX;
					pf.locationX = Math.max(0,
							Math.min(pf.locationX, mWIDTH - pf.width));
				}
			}
		}
		
		if (mSceneryMoving && !mGameOver) {
			
			float max = 0;

			// The absolute value moves the platforms down and adds to the score whatever the sign
			// of velocityY. Example: 480 pixels/s over 0.02 s gives 9.6, and the compound
			// assignment converts back to long, so the score grows by 9.
			float delta = Math.abs(mDroid.velocityY * timeDeltaSeconds);
			
			mScore += delta;
			
			// Move the platforms
			for (int i = 0; i < MAX_PLATFORMS; i++) {

				GameEntity pf = mPlatforms[i];

				pf.locationY -= delta;

				if (pf.locationY > max)
					max = pf.locationY;
			}

			for (int i = 0; i < MAX_PLATFORMS; i++) {

				GameEntity pf = mPlatforms[i];

				// A platform fully below the bottom is recycled above the highest one. 7 * mScore
				// / SCORE_LEVEL1 is long division, so score 10000 gives 3 and a gap of 5 platform
				// heights plus up to mHEIGHT / 10; from 20000 on the gap is 9 heights.
				if (pf.locationY + pf.height < 0) {

					pf.locationX = (float) (Math.random() * mWIDTH * 0.9);

					// Fix the height depending on the score
					pf.locationY = (float) (pf.height
							* (2 + Math.min(7 * mScore / SCORE_LEVEL1, 7))
							+ Math.random() * mHEIGHT / 10.0) + max;
					max = pf.locationY;
					
					// Speeds smaller than 0.1 in size become exactly 0, which marks a platform as
					// still.
					if (mScore > 2 * SCORE_LEVEL1) {  
						// set velocity to some platforms
						
						pf.velocityX = (float) (MAX_PF_VELOCITY * (Math.random() * 2 - 1));
						if (Math.abs(pf.velocityX) < 0.1f) {
							pf.velocityX = 0;
						}
					}
				}

			}
		} else if (mGameOver) {

			// After a fatal fall, the platforms follow the falling droid's speed, and a negative
			// velocityY lifts them. The game ends once every platform has risen above half the
			// surface.
			mGameContinue = false; 
			// move down and check when ends
			
			float delta = mDroid.velocityY * timeDeltaSeconds;
			for (int i = 0; i < mPlatforms.length; i++) {
				mPlatforms[i].locationY -= delta;
				if (mPlatforms[i].locationY < mHEIGHT / 2) {
					mGameContinue = true;
				}
			}
			
			if (!mGameContinue){
					
				mGameLoop.mGameOver = true;
				
				// show the restart dialog
				
				String text = "";
				// The stored high score is read again, and only a higher score replaces it under
				// the same key surfaceCreated reads.
				SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
				long highscore = prefs.getLong("highscore", 0);
				if (mScore > highscore) {
					
					text += "New high score: " + mScore + "\n\n";
					
					mCurrentHighScore = mScore;
					// Save highScore
					SharedPreferences.Editor ed = prefs.edit();
				    ed.remove("highscore");
				    ed.commit();
					ed.putLong("highscore", mScore);
					ed.commit();
				}
				
				
				text += "Restart ?";
				mContext.mGameOverText = text;
				
				// The message reaches GameActivity through mGameOverText before its doShowDialog
				// is posted to its handler.
				pauseGame();

				// Call to the GUI thread 
				mContext.mHandler.post(mContext.doShowDialog);
			}	
		}
	}
	
	private void updateEffectsPhysics(float timeDeltaSeconds) {
		
		// Each time the score has grown by more than EFFECT_DURATION since the last spawn, a new
		// item spawns at the top edge, replacing any uncaught item and its kind. Example: with
		// mScoreEffect at 1000, the next spawn comes at score 1701.
		if (mScore - mScoreEffect > EFFECT_DURATION) {
			
			mNewEffectEntity.locationX = (float) (Math.random() * mWIDTH * 0.9);
			mNewEffectEntity.locationY = mHEIGHT;
			
			// Math.random() is below 1, so this picks 0 to END_EFFECT - 1, a valid bitmap index.
			mCurrentEffect = (int) (Math.random() * END_EFFECT);
			
			mNewEffectEntity.setBitmap(mEffectsBitmaps[mCurrentEffect]);
			mNewEffectEntity.visible = true;
			
			mScoreEffect = mScore;

		} else {
			// Animate Effect's star
			// Update star angle
			mNewEffectEntity.moveAngle += (360 / 5) * timeDeltaSeconds;
			
			// The item turns 72 degrees a second and wraps back into 0..360.
			if (mNewEffectEntity.moveAngle > 360) {
				mNewEffectEntity.moveAngle -= 360;
			}

			// It moves by the droid's full speed, like the platforms, so it keeps its place among
			// them.
			if (mSceneryMoving) {
				
				mNewEffectEntity.locationY -= mDroid.velocityY * timeDeltaSeconds;
				
			} else {
				// Move along with the scenery while the droid is below the screen
				if (mDroid.locationY < 0) {
					mNewEffectEntity.locationY -= mDroid.velocityY * timeDeltaSeconds;
				}
			}
			
			// Same mapping as the droid's: the canvas row is mHEIGHT - locationY - height, and
			// rotation is about the item centre.
			mNewEffectEntity.matrix.reset();
			mNewEffectEntity.matrix.postTranslate(mNewEffectEntity.locationX, mHEIGHT - mNewEffectEntity.locationY
					- mNewEffectEntity.height);
			mNewEffectEntity.matrix.postRotate(mNewEffectEntity.moveAngle,
					mNewEffectEntity.locationX + mNewEffectEntity.width / 2,
					mHEIGHT - (mNewEffectEntity.locationY + mNewEffectEntity.height / 2));
			
		}
	}

	public void destroy() {
	}

	/**
	 * Example: with mTiltValue 9, a tilt of 1.5 gives velocityX -13.5 pixels/s, or +13.5 under
	 * APPLE_EFFECT; calls before initDroid are ignored.
	 */
	public void tilt(float tilt) {
		if (mDroid != null) {
			mDroid.velocityX = -1 * mTiltValue * tilt * mTiltEffect;
		}
	}

	/**
	 * Restores normal steering, bounce speed and gravity and hides the bonus icon; extra lives and
	 * score are left as they are.
	 */
	public void resetEffects() {

		mTiltEffect = 1.0f;
		mCurrentBounceSpeed = BOUNCE_SPEED;
		mCurrentEffectEntity.visible = false;
		mCurrentGravity = GRAVITY;
		mCurrentEffectBounce = 0;

	}
	
	/**
	 * Acts on mCurrentEffect as left by the last spawn; the caller resets effects first, so each
	 * effect starts from normal values.
	 */
	public void applyEffect() {
		
		if (mSoundActivated) {
			mSoundManager.playSound(SOUND_BONUS);
		}
		
		// Display the image effect
		if (mCurrentEffect >= GINGER_EFFECT && mCurrentEffect < END_EFFECT) {  // a bit of useless test, let just in case...
			mCurrentEffectEntity.visible = true;
			mCurrentEffectEntity.setBitmap(mEffectsBitmaps[mCurrentEffect]);
			mCurrentEffectEntity.locationX = mWIDTH - mCurrentEffectEntity.width;
			mCurrentEffectEntity.locationY = mHEIGHT - mCurrentEffectEntity.height;
		}
		
		
		switch (mCurrentEffect) {
		// At MAX_EXTRA_LIFE no life is added, and mCurrentEffect becomes EXTRA_LIFE_EFFECT_FULL,
		// which only changes the toast text.
		case EXTRA_LIFE_EFFECT:
			// Add extra life

			if (mExtraLife < MAX_EXTRA_LIFE) {
				mExtraLife++;
			} else {
				mCurrentEffect = EXTRA_LIFE_EFFECT_FULL;
			}
			mHandler.post(mUpdateResults);

			break;
		case DONUT_EFFECT:
			// Add some score (+300)
			
			mScore += DONUT_BONUS;
			
			mHandler.post(mUpdateResults);
			
			break;
		case FROYO_EFFECT:
			// Add bigger score (+600)

			mScore += FROYO_BONUS;

			mHandler.post(mUpdateResults);
			
			break;
		// Bouncing 1.5 times as fast under the same gravity reaches 2.25 times as high.
		case GINGER_EFFECT:
			// High bounce
			
			mCurrentBounceSpeed = 1.5f * BOUNCE_SPEED;
			
			mHandler.post(mUpdateResults);
			
			mCurrentEffectBounce = EFFECT_BOUNCE_DURATION;
			
			break;
		case UMBRELLA_EFFECT:
			// lower gravity
			
			mCurrentGravity = GRAVITY / 4;
			
			mHandler.post(mUpdateResults);
			
			mCurrentEffectBounce = EFFECT_BOUNCE_DURATION;

			break;
		case APPLE_EFFECT:
			// turn left is right

			mTiltEffect = -1.0f;
			
			mHandler.post(mUpdateResults);
			
			mCurrentEffectBounce = EFFECT_BOUNCE_DURATION;
			
			break;
		// Bouncing at 0.75 times the speed reaches 0.5625 times the normal height.
		case W7_EFFECT:
			// lower bounce
			
			mCurrentBounceSpeed = 0.75f * BOUNCE_SPEED;
			
			mHandler.post(mUpdateResults);
			
			mCurrentEffectBounce = EFFECT_BOUNCE_DURATION;

			break;
		}
	}

	/**
	 * A box test on the droid's feet only, using the lower 40 percent of its height and the middle
	 * half of its width. Example: a 40x50 droid and a 60x10 platform touch when their centres are
	 * under 40 pixels apart across and under 15 up and down, with the droid centre taken 10 pixels
	 * above its bottom.
	 */
	private boolean checkCollisionPlateform(GameEntity droid, GameEntity obj) {

		float droidCentreX = droid.locationX + droid.width * 0.5f;
		
		float droidCentreY = droid.locationY + droid.height * 0.2f;
		
		float objCentreX = obj.locationX + obj.width * 0.5f;
		float objCentreY = obj.locationY + obj.height * 0.5f;

		float deltaX = droid.width * 0.25f + obj.width * 0.5f;
		
		float deltaY = droid.height * 0.2f + obj.height * 0.5f;
		
		return (Math.abs(droidCentreX - objCentreX) < deltaX
				&& Math.abs(droidCentreY - objCentreY) < deltaY);
	}
	
	/**
	 * A box test for catching the bonus, using the droid's full height and 80 percent of its width
	 * against the whole item.
	 */
	private boolean checkCollision(GameEntity droid, GameEntity obj) {

		float droidCentreX = droid.locationX + droid.width * 0.5f;
		float droidCentreY = droid.locationY + droid.height * 0.5f;
		
		float objCentreX = obj.locationX + obj.width * 0.5f;
		float objCentreY = obj.locationY + obj.height * 0.5f;
		
		float deltaX = droid.width * 0.4f + obj.width * 0.5f;
		float deltaY = droid.height * 0.5f + obj.height * 0.5f;
		
		return (Math.abs(droidCentreX - objCentreX) < deltaX
				&& Math.abs(droidCentreY - objCentreY) < deltaY);
	}
	
	/**
	 * Static fields initialize in textual order, so these take 700 and 480 before the constructor
	 * rescales GRAVITY and BOUNCE_SPEED; resetEffects brings them in line. Being static, they are
	 * shared by every GameView.
	 */
	static float mCurrentGravity = GRAVITY;

	static float mCurrentBounceSpeed = BOUNCE_SPEED;

	
}
