/*
 * Pulls decoded playback frames from the native SDK and draws them on the view's surface while the
 * view is playing and its surface is ready. Each frame's pixel bytes are copied into an ARGB
 * bitmap held on the view. The bitmap is then scaled to fit the view by fitScaledSize, centered by
 * layoutScaled and drawn over black. The loop writes the view's frameBuffer, frameBitmap and
 * scaledBitmap fields, which release also touches.
 */
package com.cyrifen.client.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.FrameData;

import java.nio.ByteBuffer;

class FrameRenderTask implements Runnable {
	final VideoPlayerView view;
	final int handle;
	
	FrameRenderTask(VideoPlayerView view, int handle) {
		this.view = view;
		this.handle = handle;
	}

	@Override
	public void run() {
		
		final int format = 2;
		final int renderInterval = 25;		// minimum time per frame in ms
		
		FrameData frame = new FrameData();
		Integer size = new Integer(0);
		
		Canvas canvas = null;
		
		// The loop ends when playing or surfaceReady turns false or the surface becomes invalid;
		// any other failure only skips the current frame.
		while (view.playing && view.surfaceReady) {
			if (!view.holder.getSurface().isValid()) {
				break;
			}
			
			try {
				canvas = null;
				long t = System.currentTimeMillis();
				int result = FosSdkJNI.GetVideoPBData(this.handle, frame, format, size);
				
				if (result == 0) {
					if (frame != null && frame.data != null && frame.data.length > 0) {
						canvas = view.holder.lockCanvas();
						view.frameBuffer = ByteBuffer.wrap(frame.data);
						
						// The bitmap is reallocated only when the frame size changes: a 1280x720
						// frame after 640x360 ones recycles the old bitmap and allocates a new
						// one.
						if (view.frameBitmap == null || view.frameBitmap.getWidth() != frame.picWidth || view.frameBitmap.getHeight() != frame.picHeight) {
							if (view.frameBitmap != null && !view.frameBitmap.isRecycled()) {
								view.frameBitmap.recycle();
							}
							view.frameBitmap = Bitmap.createBitmap(frame.picWidth, frame.picHeight, Bitmap.Config.ARGB_8888);
						}
						
						view.frameBitmap.copyPixelsFromBuffer(view.frameBuffer);
						
						if (view.frameBuffer != null) {
							// copyPixelsFromBuffer advanced the buffer, so it is rewound to
							// position 0.
							view.frameBuffer.rewind();
						}
						
						if (view.frameBitmap != null) {
							
							view.fitScaledSize(view.frameBitmap.getWidth(), view.frameBitmap.getHeight());
							
							// When the fitted size exceeds 3000 on either side, scaledBitmap keeps
							// the previous frame's scaled image, and that image is drawn again.
							if (view.scaledWidth > view.MAX_WIDTH || view.scaledHeight > view.MAX_HEIGHT) {
								// Do nothing
							} else {
								view.scaledBitmap = Bitmap.createScaledBitmap(view.frameBitmap, view.scaledWidth, view.scaledHeight, false);
							}
						} else {
							view.scaledBitmap = null;
						}

						if (view.scaledBitmap != null && canvas != null) {
							view.layoutScaled();
							canvas.drawColor(Color.BLACK);
							canvas.drawBitmap(view.scaledBitmap, view.srcRect, view.dstRect, null);
							
							// If fetching and drawing took 10 ms, the task sleeps 15 ms so frames
							// are at least 25 ms apart; slower frames get no extra delay.
							int delta = (int) (System.currentTimeMillis() - t);
							
							if (delta < renderInterval) {
								view.sleepMillis(renderInterval - delta);
							}
						}
					} else {
						// Give CPU time for other stuff
						view.sleepMillis(5);
					}
				}
				
			} catch (Exception e) {
				// Do nothing, and we'll try again next time around
			} finally {
				// A locked canvas is posted even when drawing failed, so later frames can lock it.
				if (canvas != null) {
					view.holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	} 

}
