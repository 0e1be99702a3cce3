/*
 * Runs one game at a time as the activity's whole content. A fresh GameView is created on start
 * and again when the player answers Yes to the game-over dialog. While the activity is resumed,
 * the accelerometer's sideways reading goes to whichever view is current. Window focus pauses and
 * resumes that view's game. The game loop reaches the GUI thread through mHandler. It sets
 * mGameOverText first and then posts doShowDialog, so the dialog always shows the text of the game
 * that just ended.
 */
package com.synotra.dj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * The launcher: shows a GameView under the action bar and hands it the accelerometer's tilt.
 */
public class GameActivity extends Activity implements SensorEventListener
{
	// The context GameView shows its toasts with
	static Context mCtxt = null;

	// Runs on the GUI thread what the game loop posts
	final Handler mHandler = new Handler();

	// Set by GameView before it posts doShowDialog
	String mGameOverText = "";

	/**
	 * newGame replaces this, so the sensor and focus callbacks below always reach the view on
	 * screen, never an ended one.
	 */
	private GameView mGameView = null;

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	// Asks for a new game once the game is over
	final Runnable doShowDialog = new Runnable() {
		public void run() {
			// Being not cancelable, Back cannot dismiss the dialog. The player must pick Yes (a
			// new view) or No (the activity finishes).
			new AlertDialog.Builder(GameActivity.this)
					.setMessage(mGameOverText)
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// setContentView inside newGame takes the old view out of the window,
							// so its surface goes away and only the new game runs.
							newGame();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before newGame, so the first view already finds a context for its toasts.
		mCtxt = this;

		// hide the status bar, keep the action bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Called after the sensor fields are set, so the first view exists before onResume
		// registers the listener that feeds it.
		newGame();
	}

	/**
	 * A GameView keeps its game-over state and reads the settings when it is created, so every
	 * new game is a new view.
	 */
	private void newGame()
	{
		mGameView = new GameView(this);
		setContentView(mGameView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is registered here and removed in onPause, so tilt reaches the game only
		// while the activity is in the foreground.
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	/**
	 * The surface outlives a lost focus (a dialog, the notification shade), so the game pauses
	 * here and goes on where it was when the focus comes back.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			mGameView.resumeGame();
		} else {
			mGameView.pauseGame();
		}
	}

	public void onSensorChanged(SensorEvent event)
	{
		// values[0] is the acceleration along the phone's x axis in m/s², about ±9.8 when the
		// phone is held on its side. The test shows that a positive value steers the droid left.
		mGameView.tilt(event.values[0]);
	}

	/**
	 * Accuracy changes are ignored; every reading is passed on as it is.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Any item other than settings is left to the platform's default handling.
		return super.onOptionsItemSelected(item);
	}
}
