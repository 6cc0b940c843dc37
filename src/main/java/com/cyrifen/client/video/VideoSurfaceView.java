/*
 * A SurfaceView that shows camera images. start and stop run a FrameRenderThread for an SDK
 * handle, controlled by the running flag. snapshot fetches one encoded image through NetSnap,
 * decodes it and draws it stretched to the view size. Scaling and centering use the scaledWidth,
 * scaledHeight and rectangle fields. Losing the surface stops the render thread.
 */
package com.cyrifen.client.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fos.sdk.FosSdkJNI;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "VideoSurfaceView";
	static final int MAX_WIDTH = 3000;
	static final int MAX_HEIGHT = 3000;
	
	public static Lock lock = new ReentrantLock();
	
	SurfaceHolder holder;
	private FrameRenderThread thread;
	
	Rect srcRect;
	Rect dstRect;
	
	ByteBuffer buffer = null;
	boolean running = false;
	public boolean ready = true;
	Bitmap bitmap = null;
	Bitmap scaledBitmap = null;
	
	public int viewWidth = 0;
	public int viewHeight = 0;
	
	int scaledWidth = 0;
	int scaledHeight = 0;

	public VideoSurfaceView(Context context) {
		super(context);
		init(context);
	}
	
	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The frame size is ignored: the scaled size is always the view size, so images are stretched
	 * rather than fitted.
	 */
	final void setScaledSize(int frameWidth, int frameHeight) {
		scaledWidth = viewWidth;
		scaledHeight = viewHeight;
	}
	
	private void init(Context context) {
		holder = getHolder();
		holder.addCallback(this);
		bitmap = null;
		srcRect = new Rect();
		dstRect = new Rect();
		updateViewSize();
	}
	
	private void updateViewSize() {
		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	final void layoutRects() {
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.right = scaledWidth;
		srcRect.bottom = scaledHeight;
		
		dstRect.left = viewWidth / 2 - scaledWidth / 2;
		dstRect.top = viewHeight / 2 - scaledHeight / 2;
		dstRect.right = scaledWidth + dstRect.left;
		dstRect.bottom = scaledHeight + dstRect.top;
	}
	
	final void sleepBriefly() {
		try {
			Thread.sleep(100);
		} catch (Exception e) {}
	}
	
	/**
	 * Clears running and waits up to one second for the render thread, then drops it so a later
	 * start creates a new one.
	 */
	public void stop() {
		running = false;
		if (thread != null) {
			try {
				thread.join(1000);
			} catch (InterruptedException e) {}
			thread = null;
		}
	}
	
	/**
	 * A thread object still held is reused, and it is started only when it is not alive.
	 */
	public void start(int handle) {
		if (thread == null) {
			thread = new FrameRenderThread(this, handle);
		}
		running = true;
		if (!thread.isAlive()) {
			thread.start();
		}
	}
	
	public int snapshot(int handle) {
		
		Canvas canvas = null;
		Bitmap scaledBitmap = null;
		
		// Waits up to twice for 100 ms for a valid surface before giving up with -1.
		if (!holder.getSurface().isValid()) {
			sleepBriefly();
			
			if (!holder.getSurface().isValid()) {
				sleepBriefly();
				if (!holder.getSurface().isValid()) {
					return -1;
				}
			}
		}

		try {

			// buffer for the encoded snapshot image
			int len = 262144;
			Integer picSize= new Integer(len);
			byte [] picTemp = new byte[len];
			// picSize goes in as the buffer capacity and is then used as the length to decode.
			int returnCode = FosSdkJNI.NetSnap(handle, SdkHelper.DEFAULT_TIMEOUT_MS, picTemp, picSize);

			if (returnCode != 0) {
				return returnCode;
			}
			
			canvas = holder.lockCanvas();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode, with inJustDecodeBounds set, reads only the image size and returns
			// no bitmap; the second decodes at full size with a sample size of 1.
			options.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeByteArray(picTemp, 0, picSize, options);
			options.inSampleSize = 1;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(picTemp, 0, picSize, options);

			setScaledSize(bitmap.getWidth(), bitmap.getHeight());
			
			// When the view is larger than 3000 on either side, nothing is drawn, yet the method
			// still returns 0.
			if (scaledWidth > MAX_WIDTH || scaledHeight > MAX_HEIGHT) {
				// Do nothing
			} else {
				scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
			}

			if (scaledBitmap != null && canvas != null) {
				layoutRects();
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(scaledBitmap, srcRect, dstRect, null);
				return 0;
			}
			
		} catch (Exception e) {
			return -2;
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			} else {
				// A return in finally overrides a return from the try or catch. So every path that
				// never locked a canvas ends with -3, including a nonzero NetSnap result and
				// exceptions thrown before locking.
				return -3;
			}
		}
		return 0;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		updateViewSize();
		
		// The scaled size follows the new view size whenever a bitmap is held.
		if (bitmap != null) {
			setScaledSize(bitmap.getWidth(), bitmap.getHeight());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// nothing to do here.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// stop joins the render thread, so this callback can block for up to one second.
		stop();
	}

}
