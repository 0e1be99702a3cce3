package com.synotra.dj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class GameEntity
{
	public Bitmap bitmap;				// the actual bitmap
	public boolean visible;			// the visibility of the entity
	
	public float locationX=0.0f;				// the horizontal location of the entity
	public float locationY=0.0f;				// the vertical location of the entity

	public float velocityX=0.0f;				// the horizontal speed of the entity
	public float velocityY=0.0f;				// the vertical speed of the entity

	public float faceAngle=0.0f;				// the entity's rotation angle
	public float rotationVelocity=0.0f;		// the entity's rotation speed
	public float moveAngle=0.0f;               // the actual angle the entity is moving in

	public int width;					// size variables used for collision detection
	public int height;					
	public Matrix matrix;				// used for drawing the bitmap when an angle is given
	
	// constructor
	public GameEntity(Bitmap bitmap) 
	{
		this.bitmap = bitmap;
		matrix = new Matrix();
		if (bitmap != null)
		{
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		visible = false;			// don't show this entity until specified
		locationX = 0.0f;
		locationY = 0.0f;
		velocityX = 0.0f;
		velocityY = 0.0f;
		moveAngle = 0.0f;	    	// entity angle of movement
		faceAngle = 0.0f;			// entity graphic angle
		rotationVelocity = 0.0f;	// entity velocity of rotation
	}
	
	/**
	 * A null bitmap keeps the previous width and height.
	 */
	public void setBitmap(Bitmap b)
	{
		bitmap = b;
		if (bitmap != null)
		{
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
	}

	/**
	 * Screen y is flipped, so locationY is the entity's bottom edge measured up from the screen
	 * bottom; with mHEIGHT 480, height 32 and locationY 0, the top is drawn at 448.
	 */
	public void draw(Canvas canvas, float faceangle)
	{
		// draw the entity only while it is (partly) on screen
		
		if (locationY > -height && locationY <= GameView.mHEIGHT)
		{
			if (faceangle != 0.0f)
			{
			    // This branch ignores locationX and locationY, so matrix must already hold the
			    // entity's position and rotation.
			    canvas.drawBitmap(bitmap, matrix, null);
			}	
			else
				canvas.drawBitmap(bitmap, locationX, GameView.mHEIGHT - locationY - height, null);
		}
	}
}
