/*
 * Moves each game loop in step with the test thread. A loop that calls lockCanvas blocks until
 * frame() allows it through. frame() then waits until unlockCanvasAndPost raises mPosted, so every
 * call draws exactly one frame per running loop, and no loop ever runs ahead. sSurfaces holds the
 * holders whose surfaces are live. frame() first advances the GUI clock, then draws, then runs the
 * work the loops posted.
 */
package com.synotra.dj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part, a stand-in for a device and not the game's code: Robolectric has no surface
 * and no sensors of its own, so this gives the game a surface with a canvas (Surface, registered
 * with @Config(shadows = Host.Surface.class)), an accelerometer and a clock that moves frame by
 * frame. The game's GameActivity, GameView and GameLoop do the rest.
 */
public final class Host
{
	// How long frame() waits for a game loop to ask for its canvas
	private static final long WAIT_MS = 250;

	/**
	 * Holders are added and removed from GUI callbacks that can run while frame() walks the list.
	 * A copy-on-write list lets that walk go on over a stable snapshot.
	 */
	private static final List<Surface.Holder> sSurfaces = new CopyOnWriteArrayList<>();

	private static Sensor sAccelerometer;

	private Host()
	{
	}

	/**
	 * Puts an accelerometer in the phone and launches GameActivity in front.
	 */
	public static ActivityController<GameActivity> start()
	{
		// The sensor is added only when it is missing, so a second start() in the same test does
		// not add another one.
		if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		sAccelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Focus is given as well, because GameActivity resumes the game only when its window gains
		// focus.
		return Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
	}

	/**
	 * The accelerometer reads x (the phone tilted sideways).
	 */
	public static void tilt(float x)
	{
		// Sends y 0 and z standard gravity, so only x changes from call to call.
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sAccelerometer)
						.setValues(new float[] { x, 0f, SensorManager.GRAVITY_EARTH })
						.setTimestamp(System.nanoTime()).build());
	}

	/**
	 * Moves the clock on by ms, lets each running game loop draw one frame, and runs what the loops
	 * posted to the GUI thread. Returns how many frames were drawn.
	 */
	public static int frame(long ms) throws InterruptedException
	{
		// GUI tasks due within ms run first, so layout and surface creation happen before the
		// loops are asked to draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		int drawn = 0;
		for (Surface.Holder holder : sSurfaces) {
			// false means no loop reached lockCanvas within WAIT_MS, for example because the game
			// is paused.
			if (holder.frame()) {
				drawn++;
			}
		}
		// Runs what the loops posted during their frames, such as doShowDialog.
		shadowOf(Looper.getMainLooper()).idle();
		return drawn;
	}

	/**
	 * Lets the game loop on the view's surface draw one frame without running the GUI thread, for
	 * a loop that the GUI thread waits for. Returns whether a frame was drawn.
	 */
	public static boolean draw(SurfaceView view) throws InterruptedException
	{
		// Leaves the looper alone, so it can be called from another thread while the GUI thread is
		// blocked.
		return ((Surface) Shadow.extract(view)).mHolder.frame();
	}

	/**
	 * The GameView that the activity shows now.
	 */
	public static GameView game(GameActivity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// setContentView puts the GameView as the content's only child.
		return (GameView) content.getChildAt(0);
	}

	/**
	 * What the view's surface shows.
	 */
	public static Bitmap screen(SurfaceView view)
	{
		return ((Surface) Shadow.extract(view)).mHolder.mBitmap;
	}

	private static SensorManager sensors()
	{
		return (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * A SurfaceView whose surface is a bitmap of the view's size: created once the view is laid
	 * out, destroyed when the view is detached, as on a device.
	 */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView
	{
		@RealObject
		private SurfaceView mView;

		private final Holder mHolder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder()
		{
			return mHolder;
		}

		@Implementation
		protected void onAttachedToWindow()
		{
			final ViewTreeObserver.OnGlobalLayoutListener laidOut = () -> {
				// Creates the surface on the first layout with a non-zero size. The null check
				// stops later layouts from creating it again.
				if (mHolder.mBitmap == null && mView.getWidth() > 0 && mView.getHeight() > 0) {
					mHolder.create(mView.getWidth(), mView.getHeight());
				}
			};
			mView.getViewTreeObserver().addOnGlobalLayoutListener(laidOut);
			mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				public void onViewAttachedToWindow(View v)
				{
				}

				public void onViewDetachedFromWindow(View v)
				{
					// Detaching, for example when setContentView installs a new game's view,
					// removes both listeners and destroys the surface.
					v.getViewTreeObserver().removeOnGlobalLayoutListener(laidOut);
					v.removeOnAttachStateChangeListener(this);
					mHolder.destroy();
				}
			});
		}

		static class Holder extends ShadowSurfaceView.FakeSurfaceHolder
		{
			private final Object mFrames = new Object();
			private Bitmap mBitmap;
			private Canvas mCanvas;
			private boolean mWaiting;      // a game loop waits in lockCanvas
			private boolean mAllowed;      // its frame may be drawn
			private boolean mGoing;        // the surface is being destroyed: loops run to their end
			/**
			 * Counts frames posted so far; frame() waits for this count to change.
			 */
			private long mPosted;

			void create(int width, int height)
			{
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
				// Added before the callbacks run, so a loop started in surfaceCreated can already
				// be drawn by the next frame().
				sSurfaces.add(this);
				for (Callback callback : getCallbacks()) {
					callback.surfaceCreated(this);
					callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
				}
			}

			void destroy()
			{
				// A holder whose surface was never created has nothing to destroy.
				if (mBitmap == null) {
					return;
				}
				sSurfaces.remove(this);
				synchronized (mFrames) {
					// mGoing stays set from now on. It releases a loop waiting in lockCanvas and
					// every later call, so the loops can run to their end while surfaceDestroyed
					// is handled.
					mGoing = true;
					mFrames.notifyAll();
				}
				for (Callback callback : getCallbacks()) {
					callback.surfaceDestroyed(this);
				}
			}

			boolean frame() throws InterruptedException
			{
				synchronized (mFrames) {
					// A wait can end early, so the time still left is computed again on each pass
					// until WAIT_MS (250 ms) is used up.
					long end = System.currentTimeMillis() + WAIT_MS;
					while (!mWaiting) {
						long left = end - System.currentTimeMillis();
						if (left <= 0) {
							return false;
						}
						mFrames.wait(left);
					}
					// Notes the count, lets one loop through, and waits up to 10 seconds for the
					// count to rise, meaning the frame was posted.
					long posted = mPosted;
					mAllowed = true;
					mFrames.notifyAll();
					end = System.currentTimeMillis() + 10000;
					while (mPosted == posted) {
						long left = end - System.currentTimeMillis();
						if (left <= 0) {
							throw new IllegalStateException("the game loop did not post its frame");
						}
						mFrames.wait(left);
					}
					return true;
				}
			}

			@Override
			public Canvas lockCanvas()
			{
				synchronized (mFrames) {
					mWaiting = true;
					mFrames.notifyAll();
					try {
						while (!mAllowed && !mGoing) {
							// Blocks until frame() allows this loop through or the surface is
							// being destroyed. An interrupt is kept on the thread, and the canvas
							// is still returned.
							mFrames.wait();
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// Reset here, so the next lockCanvas has to wait for another frame() call.
					mAllowed = false;
					mWaiting = false;
				}
				return mCanvas;
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas)
			{
				synchronized (mFrames) {
					// Raising the count wakes the frame() call that is waiting for this frame.
					mPosted++;
					mFrames.notifyAll();
				}
			}
		}
	}
}
