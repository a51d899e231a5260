/*
 * Draws a background, a small drop image and an animated sprite onto a SurfaceView from its own
 * render thread, which calls onDraw at most about every 25 ms. Bitmaps load on the first frame,
 * sized to the canvas. Lifting a finger inside the drop makes it fall 4 pixels per frame, and 900
 * ms later the main thread notifies the unlock listener and puts the drop back. pause and resume
 * run on the main looper and park or wake the render thread through its lock and the isVisible
 * flag.
 */
package com.elrerel.live.lockscreen.lockerview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elrerel.live.lockscreen.R;

public class TitliView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Starts at 0, so the first frame's delta is huge and the loop does not sleep before it.
	 */
	private long timePrevFrame = 0;
	private long timeNow;
	private long timeDelta;
	private RunThread thread;

	private int width = -1;
	private int height = -1;

	private Sprite animDrawable;

	private Bitmap bg;
	private Bitmap lock_open_drop;

	int offset = 2;

	/**
	 * -1 marks the drop as unplaced; onDraw then recomputes both coordinates from the canvas size,
	 * and the unlock callback sets it back to -1 to return the drop to its start.
	 */
	private float waterX = -1;
	private float waterY = -1;
	float touchx = 0;
	float touchy = 0;
	/**
	 * True from a tap on the drop until the delayed unlock callback runs; it makes the drop fall
	 * each frame and stops a second tap from scheduling another callback.
	 */
	boolean waterDropTouch = false;

	/**
	 * While false the render thread blocks before drawing, and onDraw returns without drawing.
	 */
	private boolean isVisible = true;
	private Handler mHandler;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surface created");
		thread = new RunThread(getHolder(), this);
		thread.setRunning(true);
		thread.start();
		// The sprite exists only once the first frame has loaded the bitmaps, so its start is
		// delayed and skipped if it is still null.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (animDrawable != null)
					animDrawable.start();
			}
		}, 500);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;

		// Clearing run also wakes the thread if it waits in the pause loop; the join loop then
		// blocks until it exits, so nothing draws to a destroyed surface.
		thread.setRunning(false);

		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}

	public TitliView(Context context) {
		super(context);
		init();
	}

	public TitliView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitliView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TitliView(Context context, AttributeSet attrs, int defStyleAttr,
					 int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		mHandler = new Handler(Looper.getMainLooper());
		getHolder().addCallback(this);
		setZOrderOnTop(false);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		invalidate(); // re draw
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (animDrawable != null)
					animDrawable.start();
			}
		}, 500);
	}

	private void loadBitmap() {
		animDrawable = new Sprite(getResources(), width, height);
		bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
		bg = Bitmap.createScaledBitmap(bg, width, height, true);

		lock_open_drop = BitmapFactory.decodeResource(getResources(),
				R.drawable.star);

	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!isVisible) {
			return;
		}

		if (canvas == null) {
			return;
		}
		// The canvas size is needed to scale the background and size the sprite, so loading waits
		// for the first frame.
		if (lock_open_drop == null || animDrawable == null) {
			width = canvas.getWidth();
			height = canvas.getHeight();
			loadBitmap();
		}
		// Example: a 1080x1920 canvas places the drop at x 453.6, y 1574.4.
		if (waterX == -1) {

			waterY = height * 0.82f;
			waterX = width * 0.42f;
		}

		if (waterDropTouch) {
			waterY = waterY + 4;
		}

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		canvas.drawBitmap(bg, 0, 0, null);

		canvas.drawBitmap(lock_open_drop, waterX, waterY, null);

		if (animDrawable != null) {
			animDrawable.draw(canvas);
		}

	}

	public void setOnUnlockListener(IOnUnlockListener listener) {
		this.listener = listener;
	}

	class RunThread extends Thread {

		private SurfaceHolder surfaceHolder;
		private TitliView gameView;
		private boolean run = false;
		private Object mPauseLock;

		public RunThread(SurfaceHolder surfaceHolder, TitliView gameView) {
			this.surfaceHolder = surfaceHolder;
			this.gameView = gameView;
			mPauseLock = new Object();
		}

		public void setRunning(boolean run) {
			synchronized (mPauseLock) {
				this.run = run;
				mPauseLock.notifyAll();
			}
		}

		public SurfaceHolder getSurfaceHolder() {
			return surfaceHolder;
		}

		@Override
		public void run() {
			Canvas c;
			while (run) {
				c = null;
				timeNow = System.currentTimeMillis();
				timeDelta = timeNow - timePrevFrame;
				// If the last frame began 10 ms ago the thread sleeps 15 ms, so frames start no
				// closer than about 25 ms apart.
				if (timeDelta < 25) {
					try {
						Thread.sleep(25 - timeDelta);
					} catch (InterruptedException e) {

					}
				}
				timePrevFrame = System.currentTimeMillis();

				// block while the view is paused
				synchronized (mPauseLock) {
					// onPause and onResume change isVisible under mPauseLock. The notifyAll in
					// onResume, or in setRunning when the surface goes, ends this wait.
					while (!isVisible && run) {
						try {
							mPauseLock.wait();

						} catch (InterruptedException e) {
						}
					}

				}

				try {
					// The canvas may be null here, in which case onDraw returns early and nothing
					// is posted.
					c = surfaceHolder.lockCanvas(null);
					synchronized (surfaceHolder) {
						gameView.onDraw(c);
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		public void onPause() {
			synchronized (mPauseLock) {
				TitliView.this.isVisible = false;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				TitliView.this.isVisible = true;
				mPauseLock.notifyAll();
			}
		}
	}

	public interface IOnUnlockListener {
		public void onDropFinish();
	}

	private IOnUnlockListener listener;

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		touchx = event.getX();
		touchy = event.getY();

		if (event.getAction() == MotionEvent.ACTION_UP) {

			if (event.getAction() == MotionEvent.ACTION_UP && !waterDropTouch) {
				if (!waterDropTouch && intersect((int) waterX, (int) waterY,
						lock_open_drop.getWidth(), lock_open_drop.getHeight(),
						(int) touchx, (int) touchy)) {
					waterDropTouch = true;
					// Runs on the main looper after 900 ms, which allows at most about 36 frames
					// of falling, roughly 144 pixels; the listener must be set by then.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listener.onDropFinish();
							waterY = -1;
							waterX = -1;
							waterDropTouch = false;
						}
					}, 900);
				}
			}

		}

		return true;
	}

	public void pause() {
		// The sprite is stopped on the main thread; the render thread then blocks at its next
		// pause check.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (animDrawable != null && animDrawable.isRunning()) {
					animDrawable.stop();
				}
				thread.onPause();
				postInvalidate();
			}
		});

	}

	public void resume() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (animDrawable != null && !animDrawable.isRunning()) {
					animDrawable.start();
				}
				thread.onResume();
				postInvalidate();
			}
		});
	}

	/*
	 * Call this method with x and y as touched positions rectX, rectY, rectW,
	 * rectH will be the ones which are used to form rectangle
	 */
	public boolean intersect(int rectX, int rectY, int rectW, int rectH, int x,
							 int y) {

		// Strict comparisons exclude the edges: for a 50x50 rectangle at (100, 200), a touch at
		// (120, 230) hits but one at (100, 230) does not.
		if (x > rectX && y > rectY && x < rectX + rectW && y < rectY + rectH) {

			return true;
		}

		return false;
	}
}
