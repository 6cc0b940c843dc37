/*
 * Titanium view whose native view is a VideoPlayerView built from the app context and the playback
 * proxy; getPlayerView casts the native view back to that type.
 */
package com.cyrifen.client.video;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

class PlaybackView extends TiUIView {
	final SDPlaybackViewProxy proxy;
	
	public PlaybackView(SDPlaybackViewProxy proxy, TiViewProxy viewProxy) {
		super(viewProxy);
		this.proxy = proxy;
		this.setNativeView(new VideoPlayerView(PermissionHelper.getAppContext(), proxy));
	}
	
	public VideoPlayerView getPlayerView() {
		return (VideoPlayerView) this.getNativeView();
	}
}
