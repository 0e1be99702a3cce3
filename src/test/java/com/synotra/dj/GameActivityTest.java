/*
 * Drives GameActivity through Host, frame by frame, on the test thread. Each test starts a game,
 * moves time with Host.frame, steers with Host.tilt, and reads or sets GameView's state directly;
 * private fields are reached by name through ReflectionHelpers. Robolectric's shadows record the
 * sounds played, the toasts and the dialogs, which the assertions check. Loops that wait for an
 * event are capped at a number of frames, so a broken game fails the test instead of hanging it.
 */
package com.synotra.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest
{
	/**
	 * 16 ms of game time per frame, about 60 frames a second.
	 */
	private static final long FRAME_MS = 16;

	private ActivityController<GameActivity> mController;

	private GameView start()
	{
		// Kept in a field so closeGame can tear the activity down after every test.
		mController = Host.start();
		return Host.game(mController.get());
	}

	@After
	public void closeGame()
	{
		if (mController != null) {
			// Destroying detaches the view, which destroys its surface in Host and releases any
			// game loop waiting for a canvas. Without this, a loop could stay blocked while the
			// next test runs.
			mController.pause().stop().destroy();
		}
	}

	private static GameEntity droid(GameView game)
	{
		// Read by field name, so renaming the field in GameView breaks these helpers only when the
		// tests run.
		return ReflectionHelpers.getField(game, "mDroid");
	}

	private static GameEntity[] platforms(GameView game)
	{
		return ReflectionHelpers.getField(game, "mPlatforms");
	}

	private static ShadowSoundPool sounds(GameView game)
	{
		Object soundManager = ReflectionHelpers.getField(game, "mSoundManager");
		return shadowOf((SoundPool) ReflectionHelpers.getField(soundManager, "mSoundPool"));
	}

	// Stacks the platforms above the screen, so that the droid falls through to the bottom.
	private static void clearPlatforms(GameView game)
	{
		GameEntity[] platforms = platforms(game);
		for (int i = 0; i < platforms.length; i++) {
			// Platform i goes to mHEIGHT + 100·(i+1); with 15 platforms they sit 100 apart, from
			// mHEIGHT + 100 to mHEIGHT + 1500.
			platforms[i].locationY = GameView.mHEIGHT + 100 * (i + 1);
		}
	}

	private static int count(Bitmap screen, int left, int top, int right, int bottom, int color)
	{
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = screen.getPixel(x, y);
				// Each channel must lie within 11 of the target. For example, a pixel of (95, 64,
				// 55) still counts as the platform colour (93, 64, 55), so shading and edges are
				// tolerated.
				if (Math.abs(Color.red(p) - Color.red(color)) < 12
						&& Math.abs(Color.green(p) - Color.green(color)) < 12
						&& Math.abs(Color.blue(p) - Color.blue(color)) < 12) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void startDrawsTheGameWithTheSavedHighScore() throws Exception
	{
		// Uses the same preferences file and key the game reads. commit writes them synchronously,
		// so the value is in place before the activity starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("DroidJump", Context.MODE_PRIVATE)
				.edit().putLong("highscore", 4321).commit();
		GameView game = start();

		assertEquals(0, game.mScore);
		assertEquals(4321, game.mCurrentHighScore);
		assertEquals(15, platforms(game).length);

		// the loop draws the frames
		assertEquals(1, Host.frame(0));
		Bitmap screen = Host.screen(game);
		int w = screen.getWidth();
		int h = screen.getHeight();
		// The background colour must cover more than a third of the screen.
		assertTrue(count(screen, 0, 0, w, h, Color.rgb(100, 200, 245)) > w * h / 3);
		assertTrue(count(screen, 0, 0, w, h, Color.rgb(40, 180, 100)) > 500);   // the droid going straight
		assertTrue(count(screen, 0, 0, w, h, Color.rgb(93, 64, 55)) > 500);     // platforms
		// The rectangle is in screen pixels near the top-left corner, where the score is drawn in
		// red.
		assertTrue(count(screen, 25, 30, 45, 52, Color.RED) > 10);              // the score
		assertTrue(count(screen, 5, 10, 100, 32, Color.BLACK) > 20);            // H: 4321
	}

	@Test
	public void fallingDroidBouncesOffAPlatformAndTheSceneryScrolls() throws Exception
	{
		GameView game = start();
		GameEntity droid = droid(game);
		GameEntity[] platforms = platforms(game);
		clearPlatforms(game);
		GameEntity platform = platforms[0];
		// Centres the platform under the droid. For a droid 40 wide at x 100 and a platform 80
		// wide, the platform goes to 100 + (40 − 80)/2 = 80.
		platform.locationX = droid.locationX + (droid.width - platform.width) / 2;
		platform.locationY = GameView.mHEIGHT / 4;

		ShadowSoundPool sounds = sounds(game);
		boolean bounced = false;
		for (int i = 0; i < 200 && !bounced; i++) {
			// Cleared before every frame, so the check after the loop sees only the sounds of the
			// frame with the bounce.
			sounds.clearPlayed();
			Host.frame(FRAME_MS);
			bounced = game.mCollided;
		}
		assertTrue(bounced);
		assertTrue(sounds.wasResourcePlayed(R.raw.sound2));
		assertTrue(droid.velocityY > 0);

		long score = game.mScore;
		float platformY = platform.locationY;
		// Runs until the score changes, at most 100 frames. The platform's y is then compared with
		// its value from before the scroll.
		for (int i = 0; i < 100 && game.mScore == score; i++) {
			Host.frame(FRAME_MS);
		}
		assertTrue(game.mScore > score);
		assertTrue(platform.locationY < platformY);
	}

	@Test
	public void tiltSteersTheDroidWhichWrapsAtTheEdge() throws Exception
	{
		GameView game = start();
		clearPlatforms(game);
		GameEntity droid = droid(game);
		float x = droid.locationX;

		// About a full sideways tilt.
		Host.tilt(9.8f);
		Host.frame(FRAME_MS);
		assertTrue(droid.locationX < x);
		assertTrue(droid.faceAngle < 0);

		boolean wrapped = false;
		// Steering stays left, so the first frame in which x grows is the wrap. The check after
		// the loop confirms that the droid came back in at the right edge.
		for (int i = 0; i < 300 && !wrapped; i++) {
			x = droid.locationX;
			Host.frame(FRAME_MS);
			wrapped = droid.locationX > x;
		}
		assertTrue(wrapped);
		assertTrue(droid.locationX > GameView.mWIDTH - droid.width);
	}

	// Puts a new bonus item of the given kind on the droid and lets the droid catch it.
	private static void catchBonus(GameView game, int effect) throws InterruptedException
	{
		// Makes mScore − mScoreEffect equal EFFECT_DURATION + 1. The next frame therefore puts out
		// a new bonus item, and the assertion after it checks that.
		game.mScoreEffect = game.mScore - GameView.EFFECT_DURATION - 1;
		Host.frame(FRAME_MS);
		assertTrue(game.mNewEffectEntity.visible);
		// The kind is overwritten after the item appears and before it is caught, so each call
		// tests the chosen bonus.
		GameView.mCurrentEffect = effect;
		// The item is placed on the droid, so the following frame catches it and hides it.
		game.mNewEffectEntity.locationX = droid(game).locationX;
		game.mNewEffectEntity.locationY = droid(game).locationY;
		Host.frame(FRAME_MS);
		assertFalse(game.mNewEffectEntity.visible);
	}

	@Test
	public void caughtBonusItemsPlayTheirSoundAndApplyTheirEffect() throws Exception
	{
		GameView game = start();
		clearPlatforms(game);
		ShadowSoundPool sounds = sounds(game);

		long score = game.mScore;
		catchBonus(game, GameView.DONUT_EFFECT);
		assertTrue(sounds.wasResourcePlayed(R.raw.ting));
		assertTrue(ShadowToast.showedToast("Donut Bonus: 300"));
		// The check is at least, not equal, because the score can also rise during the two frames.
		assertTrue(game.mScore >= score + GameView.DONUT_BONUS);

		// The count is already at the maximum. The extra-life bonus must then only show its toast
		// and leave the count as it is.
		game.mExtraLife = GameView.MAX_EXTRA_LIFE;
		catchBonus(game, GameView.EXTRA_LIFE_EFFECT);
		assertTrue(ShadowToast.showedToast("Max Extra life Reached!"));
		assertEquals(GameView.MAX_EXTRA_LIFE, game.mExtraLife);

		// the apple inverts the steering and shows its icon
		catchBonus(game, GameView.APPLE_EFFECT);
		assertTrue(ShadowToast.showedToast("ohhh! inversed commands!"));
		assertTrue(game.mCurrentEffectEntity.visible);
		float x = droid(game).locationX;
		Host.tilt(9.8f);
		Host.frame(FRAME_MS);
		// The same tilt as in tiltSteersTheDroidWhichWrapsAtTheEdge now moves the droid right, the
		// opposite way.
		assertTrue(droid(game).locationX > x);
	}

	// Lets the droid fall through to the bottom until the game is over; returns the dialog.
	private static AlertDialog fallUntilGameOver(GameView game) throws InterruptedException
	{
		// At most 400 frames, about 6.4 seconds of game time.
		for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Host.frame(FRAME_MS);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void fallUsesAnExtraLifeThenEndsTheGameWithTheRestartDialog() throws Exception
	{
		GameView game = start();
		GameEntity droid = droid(game);
		// Runs frames while velocityY is positive, at most 60, before the platforms are moved
		// away.
		for (int i = 0; i < 60 && droid.velocityY > 0; i++) {
			Host.frame(FRAME_MS);
		}
		// the platforms stand aside, where they are, and run off at the end
		for (GameEntity platform : platforms(game)) {
			// Moves every platform far off to the side, so the droid can no longer land on any of
			// them.
			platform.locationX = -1000;
		}
		// A score of 200 with one extra life: the first fall must use up the life, and the second
		// must end the game.
		game.mScore = 200;
		game.mExtraLife = 1;
		ShadowSoundPool sounds = sounds(game);

		for (int i = 0; i < 200 && !ShadowToast.showedToast("Extra Life used!"); i++) {
			Host.frame(FRAME_MS);
		}
		assertTrue(ShadowToast.showedToast("Extra Life used!"));
		assertEquals(0, game.mExtraLife);
		// sound3 has not played for the fall that used the life. After game over it has played
		// exactly once.
		assertFalse(sounds.wasResourcePlayed(R.raw.sound3));

		AlertDialog dialog = fallUntilGameOver(game);
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.sound3).size());
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("DroidJump", Context.MODE_PRIVATE);
		long highScore = game.mScore;
		// No high score was saved earlier in this test, so the final score must have been written
		// as the new high score.
		assertEquals(highScore, prefs.getLong("highscore", 0));
		assertEquals("New high score: " + highScore + "\n\nRestart ?",
				shadowOf(dialog).getMessage().toString());

		// yes: a new game runs, its score started again from 0
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the GUI work that follows the click, so the new view is laid out and its surface is
		// created before the next lookup.
		Host.frame(0);
		GameView next = Host.game(mController.get());
		assertNotSame(game, next);
		// Returns 1, not 2, because the old view's surface was removed when it was detached.
		assertEquals(1, Host.frame(FRAME_MS));
		assertTrue(next.mScore < GameView.NO_FALL_SCORE);

		// no high score this time; no closes the game
		ShadowAlertDialog.reset();
		clearPlatforms(next);
		next.mScore = GameView.NO_FALL_SCORE;
		dialog = fallUntilGameOver(next);
		// This score does not beat the saved one, so the message has no high-score line and the
		// preferences keep the earlier value.
		assertTrue(next.mScore <= highScore);
		assertEquals("Restart ?", shadowOf(dialog).getMessage().toString());
		assertEquals(highScore, prefs.getLong("highscore", 0));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the finish that the No button triggers.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mController.get().isFinishing());
	}

	@Test
	public void lostFocusPausesTheGameAndRegainedFocusGoesOn() throws Exception
	{
		GameView game = start();
		clearPlatforms(game);
		GameEntity droid = droid(game);
		// the droid falls in the lower half
		for (int i = 0; i < 30; i++) {
			Host.frame(FRAME_MS);
		}

		mController.windowFocusChanged(false);
		// The loop is left to finish the pass it was in. After that, join waits up to a second for
		// its thread to end.
		Host.frame(FRAME_MS);   // the loop ends its pass
		game.mGameLoop.join(1000);
		assertFalse(game.mGameLoop.isAlive());
		long score = game.mScore;
		float y = droid.locationY;
		// No loop waits in lockCanvas, so frame gives up after WAIT_MS and counts 0. The droid has
		// not moved.
		assertEquals(0, Host.frame(FRAME_MS));
		assertEquals(y, droid.locationY, 0f);

		mController.windowFocusChanged(true);
		// Regaining focus starts a loop that draws every frame. The score is unchanged and the
		// droid moved only a little, so the game went on from where it stopped.
		assertEquals(1, Host.frame(FRAME_MS));
		assertEquals(1, Host.frame(FRAME_MS));
		assertTrue(game.mGameLoop.isAlive());
		assertEquals(score, game.mScore);
		assertTrue(droid.locationY != y);
		assertTrue(Math.abs(droid.locationY - y) < 20);

		// the focus comes back before the loop has ended its pass: the game goes on
		mController.windowFocusChanged(false);
		Thread gui = Thread.currentThread();
		Thread surface = new Thread(() -> {
			long end = System.currentTimeMillis() + 10000;
			try {
				// Waits, for up to 10 seconds, until the GUI thread is blocked inside
				// windowFocusChanged(true). Host.draw then lets the pending frame through without
				// the looper, because the GUI thread cannot run it.
				while (gui.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
					Thread.sleep(1);
				}
				Host.draw(game);
			} catch (InterruptedException e) {
			}
		});
		surface.start();
		mController.windowFocusChanged(true);
		surface.join();
		// After that race, one loop is still running and draws the next frame.
		assertEquals(1, Host.frame(FRAME_MS));
		assertTrue(game.mGameLoop.isAlive());
	}

	@Test
	public void settingsFromTheMenuHoldInTheNextGame() throws Exception
	{
		start();
		GameActivity activity = mController.get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
				.setup().get();
		ListPreference tilt = (ListPreference) settings.findPreference("tilt_preference");
		CheckBoxPreference sound = (CheckBoxPreference) settings.findPreference("sound_preference");
		// The default values: tilt "9" and sound on.
		assertEquals("9", tilt.getValue());
		assertTrue(sound.isChecked());
		tilt.setValue("3");
		sound.setChecked(false);
		// setValue and setChecked have already saved the changes, so closing the screen loses
		// nothing.
		settings.finish();

		// a new game
		mController.pause().stop().destroy();
		GameView game = start();
		clearPlatforms(game);
		GameEntity droid = droid(game);
		ShadowSoundPool sounds = sounds(game);
		Host.tilt(2f);
		// The new sensitivity is applied at once, without a frame: a tilt of 2 with sensitivity 3
		// gives velocityX = −3 × 2 = −6.
		assertEquals(-3f * 2f, droid.velocityX, 0.001f);

		// the droid falls to the bottom and bounces back up, without a sound
		boolean bounced = false;
		for (int i = 0; i < 200 && !bounced; i++) {
			float velocity = droid.velocityY;
			Host.frame(FRAME_MS);
			// A bounce shows as velocityY changing from negative to positive across one frame.
			bounced = velocity < 0 && droid.velocityY > 0;
		}
		assertTrue(bounced);
		// With sound switched off, the bounce plays no sound2.
		assertTrue(sounds.getResourcePlaybacks(R.raw.sound2).isEmpty());
	}
}
