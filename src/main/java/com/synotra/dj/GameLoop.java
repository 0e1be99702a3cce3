package com.synotra.dj;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class GameLoop extends Thread
{
	private SurfaceHolder mHolder; 	// the game container
	private GameView mGameView;
	public volatile boolean mPaused = false;
	public volatile boolean mGameOver = false;
	public volatile boolean mRunning;
	
	public GameLoop(SurfaceHolder holder, GameView gameView)
	{
		mHolder = holder;
		mGameView = gameView;
		mRunning = true;
	}
	
	/**
	 * Setting false stops the loop after the current pass, even from the pause wait.
	 */
	public void setRunning(boolean running)
	{
		mRunning = running;
	}
	
	public SurfaceHolder getSurfaceHolder()
	{
		return mHolder;
	}
	
	@Override
	public void run() 
	{
		this.setPriority(Thread.MAX_PRIORITY);  
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        
		while (mRunning)
		{
		    Canvas c = null;

		    try
		    {
		        // The canvas is posted only in finally, after any pause wait, so it stays locked
		        // until the game resumes or stops.
		        c = mHolder.lockCanvas();
		        synchronized (mHolder)
		        {
		        	// sleep a small amount of time (milliseconds) each loop
					Thread.sleep(5);

					// update the physics
					mGameView.updatePhysics();

					// draw the game view
					mGameView.onDraw(c);
		        }
		        
			    // keep this thread idle while the game is
			    // either PAUSED or GAMEOVER
			    while (mRunning && (mPaused || mGameOver))
			    {
			    	// Interrupts are swallowed here, so only mRunning, mPaused and mGameOver end
			    	// this wait.
			    	try {
						Thread.sleep(100);
					} catch (InterruptedException e) 
					{
					}
			    }
		    } 
		    catch (InterruptedException e)
		    {
		    }
		    finally 
		    {
		        // do this in a finally so that if an exception is thrown during the above, we don't leave the Surface in an inconsistent state
		        if (c != null)
		        {
		            mHolder.unlockCanvasAndPost(c);
		        }
		    }
		}
	}
}
