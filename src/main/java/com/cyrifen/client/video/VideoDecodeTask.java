/*
 * Feeds H.264 playback data from the native SDK into a MediaCodec decoder that renders straight to
 * the view's surface. It first waits for a usable surface and then for SdkHelper's current file
 * info to be non-null, returning if playing turns false. While playing, each free input buffer
 * receives one raw frame and a progress or finished message goes to the view's handler. Ready
 * output buffers are released for display. An exception, or MAX_EMPTY_READS empty reads in a row,
 * posts an error and closes the view.
 */
package com.cyrifen.client.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.FrameData;

import java.nio.ByteBuffer;

class VideoDecodeTask implements Runnable {
	final VideoPlayerView view;
	
	VideoDecodeTask(VideoPlayerView view) {
		this.view = view;
	}

	@Override
	public void run() {
		
		FrameData frame = new FrameData();

		do {
			
			// The wait ends as soon as either surfaceReady is set or the surface reports valid.
			if ((!view.surfaceReady && !view.holder.getSurface().isValid())) {
				view.sleepMillis(10);
				if (!view.playing) {
					return;
				}
			} else {
				break;
			}
			
		} while (true);
		
		MediaCodec decoder = null;
		
		try {
			VideoInfo videoInfo = SdkHelper.getCurrentFileInfo();
			
			while (videoInfo == null) {
				view.sleepMillis(50);
				videoInfo = SdkHelper.getCurrentFileInfo();
				
				if (!view.playing) {
					return;
				}
			}
			
			MediaFormat format = MediaFormat.createVideoFormat(VideoPlayerView.MIME_TYPE, videoInfo.getVideoWidth(), videoInfo.getVideoHeight());
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
			
			decoder = MediaCodec.createDecoderByType(VideoPlayerView.MIME_TYPE);
			// Because the codec is given the holder's surface, it renders decoded frames itself,
			// and releaseOutputBuffer with true shows them without copying pixels here.
			decoder.configure(format, view.holder.getSurface(), null, 0);
			decoder.start();
			
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			
			int emptyReads = 0;
			boolean finished = false;
			
			while (view.playing) {
				
				// Send the frame through the decoder.
				int inputIndex = decoder.dequeueInputBuffer(0);
				Integer size = new Integer(0);
				
				if (inputIndex >= 0) {
					Integer outSize = new Integer(0);
					
					int returnCode = FosSdkJNI.GetRawPBData3(view.handle, frame, 
							2097152, size, outSize);
					
					if (returnCode == 0 && false == finished) {
						finished = true;
					}
					
					if (size.intValue() > 0) {
						emptyReads = 0;
						
						ByteBuffer buffer = inputBuffers[inputIndex];
						buffer.clear();
						buffer.put(frame.data, 0, frame.data.length);
						
						// The 60 ms sleep per delivered frame limits input to at most about 16
						// frames per second.
						view.sleepMillis(60);
						
						// A frame whose pts reaches totalFrame ends playback.
						if (frame.pts >= videoInfo.getTotalFrame()) {
							// playback finished
							view.handler.obtainMessage(VideoPlayerView.MSG_FINISHED).sendToTarget();
							view.closeQuietly();
						} else {
							long position = frame.pts * 100L / videoInfo.getTotalFrame();
							int totalTime = videoInfo.getTotalTime();
							// With totalFrame 1500, totalTime 60 and pts 750, currentTime is 750 *
							// 60 / 1500 = 30.
							int currentTime = frame.pts * videoInfo.getTotalTime() / videoInfo.getTotalFrame();
							// playback progress
							view.handler.obtainMessage(VideoPlayerView.MSG_PROGRESS, totalTime, currentTime).sendToTarget();
						}
					} else {
						view.sleepMillis(5);
						++emptyReads;
						// With a limit of 200 and a 5 ms sleep per empty read, at least about one
						// second of consecutive empty reads triggers the error.
						if (emptyReads >= view.MAX_EMPTY_READS) {
							// too many empty reads: report an error
							view.handler.obtainMessage(VideoPlayerView.MSG_ERROR).sendToTarget();
							view.closeQuietly();
						}
					}
					
					// The input buffer is queued even after an empty read, with a length of zero,
					// so the codec gets the slot back.
					decoder.queueInputBuffer(inputIndex, 0, size, 0, 0);
				}
				
				int outputIndex = decoder.dequeueOutputBuffer(new MediaCodec.BufferInfo(), 0);
				if (outputIndex >= 0) {
					decoder.releaseOutputBuffer(outputIndex, true);
				}
			}
		}  catch (Exception e) {
			// A failure is reported as a playback error and closes playback, as too many empty
			// reads do.
			view.handler.obtainMessage(VideoPlayerView.MSG_ERROR).sendToTarget();
			view.closeQuietly();
		} finally {
			// The decoder is stopped and released on both normal exit and failure.
			if (decoder != null) {
				decoder.stop();
				decoder.release();
			}
		}
	} 

}
