/*
 * Render loop for one video channel. It pulls decoded frames from the SDK, copies them into a
 * bitmap held by the host VideoSurfaceView, scales the bitmap, and draws it onto the host's
 * surface. It shares `running`, `holder`, `bitmap`, `buffer`, `scaledBitmap` and the layout rects
 * with the host. It runs until the host clears `running`, pausing 5 ms between passes.
 */
package com.cyrifen.client.video;

import android.graphics.Canvas;
import android.graphics.Color;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.FrameData;

import java.nio.ByteBuffer;

class FrameRenderThread extends Thread {
    final VideoSurfaceView host;
    private final int channel;
    /**
     * Reused for every frame, so each call to GetVideoData overwrites the previous frame's data
     * and sizes.
     */
    private FrameData frameData = new FrameData();
    private Canvas canvas;

    public FrameRenderThread(VideoSurfaceView host, int channel) {
        this.host = host;
        this.channel = channel;
    }

    @Override
    public void run() {
        while( host.running )
        {
            // Reset each pass so the finally block only unlocks a canvas that was locked in this
            // pass.
            this.canvas = null;

            // Keep track of the view holder -- if it has been destroyed, rendering will fail.
            while(!this.host.holder.getSurface().isValid()) {
                host.sleepBriefly();
                if( !host.running ) {
                    break;
                }
            }

            try
            {
                FosSdkJNI.GetVideoData(this.channel, this.frameData, 2);
                // An empty frame locks no canvas and draws nothing; the loop simply sleeps and
                // tries again.
                if( frameData.len > 0 )
                {
                    canvas = host.holder.lockCanvas();
                    host.buffer = ByteBuffer.wrap(frameData.data);

                    // The bitmap is rebuilt only when the frame size changes. ARGB_8888 uses 4
                    // bytes per pixel, so a 1280×720 frame needs 3,686,400 bytes in
                    // `frameData.data` for the copy below.
                    if( host.bitmap == null || (host.bitmap.getWidth() != frameData.picWidth) || (host.bitmap.getHeight() != frameData.picHeight) ) {
                        host.bitmap = android.graphics.Bitmap.createBitmap(
                                frameData.picWidth, frameData.picHeight,
                                android.graphics.Bitmap.Config.ARGB_8888);
                    }

                    host.bitmap.copyPixelsFromBuffer(host.buffer);
                    // Rewound so the shared buffer starts at position 0 for any later reader.
                    host.buffer.rewind();

                    synchronized (host.bitmap) {
                        if( host.bitmap != null ) {
                            host.setScaledSize(host.bitmap.getWidth(), host.bitmap.getHeight());

                            // Make sure we don't try to render a bitmap that is too large.
                            if (host.scaledWidth <= VideoSurfaceView.MAX_WIDTH && host.scaledHeight <= VideoSurfaceView.MAX_HEIGHT)
                                host.scaledBitmap = android.graphics.Bitmap.createScaledBitmap(host.bitmap, host.scaledWidth, host.scaledHeight, false);
                        } else
                            host.scaledBitmap = null;

                        if( host.scaledBitmap != null && canvas != null ){
                            host.layoutRects();
                            // Filling with black clears any part of the canvas that `dstRect` does
                            // not cover.
                            this.canvas.drawColor(Color.BLACK);
                            this.canvas.drawBitmap(host.scaledBitmap, host.srcRect, host.dstRect, null);
                        }
                    }
                }
            }
            catch (Exception e) { }
            finally
            {
                if (this.canvas != null) {
                    // Every successful lockCanvas must be paired with this call, or the surface
                    // stays locked; doing it in finally keeps that pairing when drawing throws.
                    host.holder.unlockCanvasAndPost(this.canvas);
                }
            }

            android.os.SystemClock.sleep(5);
        }
    }
}
