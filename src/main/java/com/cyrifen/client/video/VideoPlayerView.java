/*
 * A SurfaceView that plays recorded video for an SDK handle. startPlayback stores the handle and
 * Kroll callbacks, creates a main-looper Handler on first use, and starts a decode thread and an
 * audio reader thread. The decode task renders through MediaCodec and posts progress, completion
 * and errors to PlaybackEventHandler through that Handler. The playing and surfaceReady flags are
 * shared with the worker threads and tell them when to stop. Pause, resume and the SDK close each
 * run on a new thread.
 */
package com.cyrifen.client.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;

public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback {
	
	static final String MIME_TYPE = "video/avc";			// H.264 Advanced Video

	/**
	 * Message what codes sent to handler; a progress message carries total time in arg1 and
	 * current time in arg2.
	 */
	static final int MSG_PROGRESS = 1;
	static final int MSG_FINISHED = 2;
	static final int MSG_ERROR = 3;
	
	KrollFunction finishedCallback;
	KrollFunction errorCallback;
	KrollFunction progressCallback;
	
	int frameWidth;
	int frameHeight;

	SurfaceHolder holder;
	private Thread decodeThread;
	
	Rect srcRect;
	Rect dstRect;
	
	private AudioPlayThread reader;
	Handler handler;
	
	final int MAX_WIDTH = 3000;
	final int MAX_HEIGHT = 3000;
	
	/**
	 * Consecutive empty reads the decode task allows before reporting an error.
	 */
	final int MAX_EMPTY_READS = 200;
	
	ByteBuffer frameBuffer = null;
	boolean playing = false;
	Bitmap frameBitmap = null;
	Bitmap scaledBitmap = null;
	
	public int viewWidth = 0;
	public int viewHeight = 0;
	
	int scaledWidth = 0;
	int scaledHeight = 0;
	
	/**
	 * SDK playback handle; it holds -1 until startPlayback sets it.
	 */
	int handle = -1;
	
	boolean surfaceReady = false;
	
	final KrollProxy proxy;

	public VideoPlayerView(Context context, KrollProxy proxy) {
		super(context);
		this.proxy = proxy;
		init();
	}
	
	private void startRendering(int handle) {
		startThread(new FrameRenderTask(this, handle));
	}
	
	/**
	 * Fits a frame inside the view while keeping its aspect ratio, comparing cross products to
	 * avoid division. For a 1000x1000 view and a 1920x1080 frame, 1000*1920 >= 1000*1080, so the
	 * width becomes 1000 and the height 1000*1080/1920 = 562.
	 */
	final void fitScaledSize(int frameWidth, int frameHeight) {
		
		if (viewHeight * frameWidth >= viewWidth * frameHeight) {
			scaledWidth = viewWidth;
			scaledHeight = viewWidth * frameHeight / frameWidth;
		} else {
			scaledHeight = viewHeight;
			scaledWidth = viewHeight * frameWidth / frameHeight;
		}
	}
	
	void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Only one worker thread is tracked, so a start while decodeThread is set does nothing, and
	 * decoding and frame rendering cannot run at the same time.
	 */
	private void startThread(Runnable runnable) {
		if (decodeThread == null) {
			decodeThread = new Thread(runnable);
			decodeThread.start();
		}
	}
	
	final void closeQuietly() {
		close(null);
	}
	
	private void layoutFrame(int pictureWidth, int pictureHeight) {
		
		frameWidth = viewWidth;
		frameHeight = viewHeight;
		
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.right = pictureWidth;
		srcRect.bottom = pictureHeight;
		
		// frameWidth and frameHeight were just set to the view size, so dstRect covers the whole
		// view from offset 0.
		dstRect.left = (viewWidth - frameWidth) / 2;
		dstRect.top = (viewHeight - frameHeight) / 2;
		dstRect.right = frameWidth + dstRect.left;
		dstRect.bottom = frameHeight + dstRect.top;
		
	}
	
	private void startReader() {
		if (reader == null) {
			reader = new AudioPlayThread(handle);
		} 
		
		// Starting is skipped while the reader is running.
		if (!reader.isAlive()) {
			reader.start();
		}
	}
	
	private void stopReader() {
		if (reader != null) {
			reader.release();
			try {
				// The join waits at most one second, and the reference is then dropped either way.
				reader.join(1000);
			} catch (InterruptedException e) {}
			reader = null;
		}
	}
	
	private void stopDecodeThread() {
		// Clearing playing first makes the decode loop exit, so the join can return.
		playing = false;
		
		if (decodeThread != null) {
			try {
				decodeThread.join(1000);
			} catch (InterruptedException e) {}
			decodeThread = null;
		}
		
	}
	
	private void resumeAsync(PlaybackCallback callback) {
		new Thread(new ResumePlaybackTask(this, callback)).start();
	}
	
	private void pauseAsync(PlaybackCallback callback) {
		new Thread(new PausePlaybackTask(this, callback)).start();
	}
	
	private void releaseReader() {
		stopReader();
	}
	
	private void closeAsync(PlaybackCallback callback) {
		new Thread(new ClosePlaybackTask(this, callback)).start();
	}

	private void init() {
		holder = getHolder();
		holder.addCallback(this);
		frameBitmap = null;
		srcRect = new Rect();
		dstRect = new Rect();
		readViewSize();
	}
	
	private void readViewSize() {
		viewWidth = getWidth();
		viewHeight = getHeight();
	}
	
	private void startDecoding() {
		startThread(new VideoDecodeTask(this));
	}
	
	private void createHandler() {
		// Messages are handled on the main looper, so the Kroll callbacks run on the UI thread.
		handler = new Handler(PermissionHelper.getAppContext().getMainLooper(), new PlaybackEventHandler(this));
	}

	final void layoutScaled() {
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.right = scaledWidth;
		srcRect.bottom = scaledHeight;
		
		// Centers the scaled image: in a 1080x1920 view a 1080x607 image gets left 0, top 960 -
		// 303 = 657 and bottom 1264.
		dstRect.left = viewWidth / 2 - scaledWidth / 2;
		dstRect.top = viewHeight / 2 - scaledHeight / 2;
		dstRect.right = scaledWidth + dstRect.left;
		dstRect.bottom = scaledHeight + dstRect.top;
	}
	
	/**
	 * Joins both threads with no timeout, so the caller blocks until they end. The reader is told
	 * to stop first.
	 */
	public void release() {
		
		playing = false;
		
		if (scaledBitmap != null) {
			if (!scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
			}
		}
		
		scaledBitmap = null;
		
		if (decodeThread != null) {
			try {
				decodeThread.join();
			} catch (InterruptedException e) {}
		}
		decodeThread = null;
		
		if (reader != null) {
			reader.release();
			try {
				reader.join();
			} catch (InterruptedException e) {}
		}
		reader = null;
	}
	
	public void startPlayback(int handle, KrollFunction finishedCallback, KrollFunction errorCallback, KrollFunction progressCallback) {
		// A call while already playing is ignored and keeps the first handle and callbacks.
		if (!playing) {
			playing = true;
			
			this.handle = handle;
			this.finishedCallback = finishedCallback;
			this.errorCallback = errorCallback;
			this.progressCallback = progressCallback;
			
			if (handler == null) {
				createHandler();
			}
			
			startDecoding();
			startReader();
		}
	}
	
	public void resume(PlaybackCallback callback) {
		resumeAsync(callback);
	}
	
	public void pause(PlaybackCallback callback) {
		pauseAsync(callback);
	}
	
	public void close(PlaybackCallback callback) {
		stopDecodeThread();
		releaseReader();
		// The SDK close runs only after both local threads have been stopped, with up to one
		// second waited for each.
		closeAsync(callback);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The view size comes from getWidth and getHeight. When a scaled frame exists, the
		// callback's width and height replace it and both rectangles are laid out again.
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		if (scaledBitmap != null) {
			viewWidth = width;
			viewHeight = height;
			layoutFrame(scaledBitmap.getWidth(), scaledBitmap.getHeight());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// Losing the surface closes playback with no callback.
		closeQuietly();
	}

}
