/*
 * Base for video tests that need a logged-in CameraProxy and views that can really draw. login
 * connects the proxy, waits for OK and then builds and resumes the app's activity. show adds a
 * view proxy's native SurfaceView to the activity's content, idles so the view is laid out, gives
 * its Screen a bitmap of the view's size, and fires surfaceCreated and surfaceChanged as a window
 * would. The ScreenSurfaceView shadow, registered through @Config, makes every SurfaceView's
 * holder a Screen whose canvas draws into that bitmap, and awaitPosts watches its post count.
 */
package com.cyrifen.client.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import au.com.obrenex.controlladoor.ControllADoorBndActivity;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A script's session with the stand-in camera: a logged-in CameraProxy and a resumed activity whose
 * content shows the view proxies it creates. Robolectric's SurfaceView holder has no surface, so
 * ScreenSurfaceView gives each SurfaceView a valid one whose canvas draws into a screen bitmap.
 */
@Config(shadows = CameraSession.ScreenSurfaceView.class)
public abstract class CameraSession {

    protected final CameraProxy camera = new CameraProxy();
    protected Activity activity;

    /** Results handed to callbacks, in arrival order. */
    protected final BlockingQueue<Map<String, Object>> results = new ArrayBlockingQueue<>(1000);
    /**
     * The same function serves as success and error callback, so tests tell them apart by the
     * dict's contents. The queue holds at most 1000 results, and add throws IllegalStateException
     * once it is full.
     */
    protected final KrollFunction result = (self, data) -> { results.add(data); return null; };

    protected void login() throws Exception {
        System.setProperty("video.camera.ip", "127.0.0.1");
        KrollDict dict = new KrollDict();
        dict.put("uid", "cam-1");
        dict.put("user", "admin");
        dict.put("password", "standin");
        camera.handleCreationDict(dict);
        // An error dict also lands in results, so a failed login fails the assert below instead of
        // hanging.
        camera.connect(result, result);
        assertEquals("OK", next().get("result"));
        // The activity is built only after login; setup takes it through create, start and resume.
        activity = Robolectric.buildActivity(ControllADoorBndActivity.class).setup().get();
    }

    @After
    public void disconnect() {
        camera.disconnect(null, null);
    }

    /** The next callback result, running the main looper while waiting (at most 20 s). */
    protected Map<String, Object> next() throws InterruptedException {
        return next(results);
    }

    /** The next of the queue, running the main looper while waiting (at most 20 s). */
    protected static Map<String, Object> next(BlockingQueue<Map<String, Object>> queue) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s, idling the looper each round so callbacks posted
        // to it run.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Map<String, Object> data = queue.poll(50, TimeUnit.MILLISECONDS);
            if (data != null) {
                return data;
            }
        }
        throw new AssertionError("no result");
    }

    protected void assertOk() throws InterruptedException {
        assertEquals("OK", next().get("result"));
    }

    /** Adds the proxy's view to the activity as a window would, and gives it its surface. */
    protected <T extends View> T show(TiViewProxy proxy) {
        // The cast is unchecked, and screenOf below needs a SurfaceView, so any other view throws
        // ClassCastException.
        @SuppressWarnings("unchecked")
        T view = (T) proxy.getOrCreateView().getNativeView();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bitmap needs a positive width and height, which the view has only after layout;
        // idling lets the layout pass run.
        shadowOf(Looper.getMainLooper()).idle();
        Screen holder = screenOf((SurfaceView) view);
        // The bitmap is set before surfaceCreated, so a callback that locks the canvas at once
        // gets a canvas rather than null.
        holder.screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        return view;
    }

    protected static Screen screenOf(SurfaceView view) {
        // The cast holds only because the ScreenSurfaceView shadow returns a Screen as every
        // holder.
        return (Screen) view.getHolder();
    }

    /** Waits (at most 10 s) until the screen has been posted more often than given. */
    protected static void awaitPosts(Screen screen, int count) throws InterruptedException {
        // Waits for strictly more posts than given, so passing the count seen before an action
        // waits for at least one new frame.
        for (int i = 0; i < 200 && screen.posts <= count; i++) {
            Thread.sleep(50);
        }
        assertTrue("posted " + screen.posts, screen.posts > count);
    }

    /** Shadow of SurfaceView whose holder has a valid surface, as a device's window gives it. */
    @Implements(SurfaceView.class)
    public static class ScreenSurfaceView extends ShadowSurfaceView {
        /**
         * One Screen per shadow, so a SurfaceView keeps the same holder, callbacks and bitmap on
         * every getHolder call.
         */
        private final Screen screen = new Screen();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return screen;
        }
    }

    /** A surface holder drawing into a bitmap; counts the canvases posted. */
    public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        /**
         * Both fields are volatile because drawing threads write them and the test thread reads
         * them.
         */
        volatile Bitmap screen;
        volatile int posts;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // Gives no canvas until show has set the bitmap, so drawing before that finds nothing
            // to draw on.
            return screen == null ? null : new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Drawing already went straight into the bitmap, so posting only counts the frame.
            posts++;
        }
    }
}
