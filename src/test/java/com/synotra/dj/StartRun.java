/*
 * Reads two system properties, tilt (default 0) and seconds (default 20), and plays one simulated
 * run frame by frame. Every frame sends the same tilt and advances the game. It then prints any
 * new toast and answers any new dialog. The activity is looked up again each frame, because Yes
 * replaces the view.
 */
package com.synotra.dj;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start, not one of the tests: plays DroidJump under Robolectric with the host's
 * part (Host), the phone held at a tilt (-Dtilt, the accelerometer's x) for some seconds of game
 * time (-Dseconds), and prints what the player sees: the score every second, each toast, each
 * restart dialog, which the player answers with Yes while there is time left. The last frame is
 * saved as target/droidjump.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun
{
	private static final long FRAME_MS = 16;

	@Test
	public void play() throws Exception
	{
		float tilt = Float.parseFloat(System.getProperty("tilt", "0"));
		float seconds = Float.parseFloat(System.getProperty("seconds", "20"));

		ActivityController<GameActivity> controller = Host.start();
		GameActivity activity = controller.get();
		int toasts = 0;
		AlertDialog answered = null;
		// With 20 seconds, ms runs 16, 32 … 20000, which is 1250 frames.
		for (long ms = FRAME_MS; ms <= seconds * 1000; ms += FRAME_MS) {
			Host.tilt(tilt);
			Host.frame(FRAME_MS);
			GameView game = Host.game(activity);
			// True on the first frame at or past each whole second. For example, at ms 1008, 1008
			// % 1000 = 8 < 16.
			if (ms % 1000 < FRAME_MS) {
				GameEntity droid = ReflectionHelpers.getField(game, "mDroid");
				System.out.printf("%2d s: score %d, droid at x %.0f of %.0f%n", ms / 1000,
						game.mScore, droid.locationX, GameView.mWIDTH);
			}
			// The counts are compared, so when several toasts appear in one frame only the latest
			// one is printed.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// getLatestAlertDialog keeps returning the same dialog until a newer one appears, so
			// answered stops it from being handled twice.
			if (dialog != null && dialog != answered) {
				answered = dialog;
				// while there is time left the player starts a new game
				boolean again = ms + FRAME_MS <= seconds * 1000;
				System.out.println("dialog: \"" + shadowOf(dialog).getMessage().toString()
						.replace("\n\n", " ") + "\" [Yes] [No]" + (again ? " -> Yes" : ""));
				if (again) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
			}
		}

		GameView game = Host.game(activity);
		System.out.println("score: " + game.mScore);
		System.out.println("high score: " + activity.getSharedPreferences("DroidJump",
				Context.MODE_PRIVATE).getLong("highscore", 0));
		try (FileOutputStream out = new FileOutputStream("target/droidjump.png")) {
			Host.screen(game).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("last frame: target/droidjump.png");
		// Tears down the activity, so the surface is destroyed and the game loop ends before the
		// run finishes.
		controller.pause().stop().destroy();
	}
}
