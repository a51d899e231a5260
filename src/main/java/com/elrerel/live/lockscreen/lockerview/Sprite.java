/*
 * Keeps a bitmap's top-left corner within 0..maxX by 0..maxY and moves it by stepX, stepY pixels
 * on each draw while running; stopped, it is drawn in place.
 */
package com.elrerel.live.lockscreen.lockerview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.elrerel.live.lockscreen.R;

/**
 * The butterfly drawn over the background. While running it moves a step on each draw, turning at
 * the edges of width x height; stopped, it holds still.
 */
public class Sprite {

	private final Bitmap bitmap;
	private final int maxX;
	private final int maxY;
	private int x;
	private int y;
	private int stepX = 3;
	private int stepY = 2;
	/**
	 * Volatile, so a start or stop made on one thread is seen by the thread that draws.
	 */
	private volatile boolean running;

	public Sprite(Resources res, int width, int height) {
		bitmap = BitmapFactory.decodeResource(res, R.drawable.butterfly);
		// If the bitmap is wider or taller than the area, the range collapses to 0 and the sprite
		// stays at that edge.
		maxX = Math.max(0, width - bitmap.getWidth());
		maxY = Math.max(0, height - bitmap.getHeight());
		// It starts a quarter of the way into the range; for example, with maxX 60 it starts at x
		// = 15.
		x = maxX / 4;
		y = maxY / 4;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public void draw(Canvas canvas) {
		if (running) {
			// A step that would leave the range is reversed before it is taken. For example, at x
			// = 58 with maxX 60, 58 + 3 = 61 is past the edge, so stepX becomes -3 and x goes to
			// 55.
			if (x + stepX < 0 || x + stepX > maxX)
				stepX = -stepX;
			if (y + stepY < 0 || y + stepY > maxY)
				stepY = -stepY;
			// Also clamped, because with maxX 0 or 1 even the reversed step leaves the range: at x
			// = 0 with maxX 1, 0 + 3 > 1 flips the step to -3, and 0 - 3 is clamped back to 0.
			x = Math.min(maxX, Math.max(0, x + stepX));
			y = Math.min(maxY, Math.max(0, y + stepY));
		}
		canvas.drawBitmap(bitmap, x, y, null);
	}
}
