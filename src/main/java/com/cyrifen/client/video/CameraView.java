/*
 * Titanium view whose native view is a VideoSurfaceView built on the application context;
 * getCameraSurface casts that native view back, relying on the constructor having set it.
 */
package com.cyrifen.client.video;

import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

class CameraView extends TiUIView {
    final CameraViewProxy viewProxy;

    public CameraView(CameraViewProxy cameraViewProxy, TiViewProxy tiViewProxy) {
        super(tiViewProxy);
        this.viewProxy = cameraViewProxy;
        setNativeView(new VideoSurfaceView(PermissionHelper.getAppContext()));
    }

    public VideoSurfaceView getCameraSurface() {
        return (VideoSurfaceView) this.getNativeView();
    }
}
