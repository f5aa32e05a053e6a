package com.prilevio.carbonfirefree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.TimeZone;

/**
 * Plays Wear OS's part for the watch face under Robolectric: it starts the service, hands the
 * engine a surface over a bitmap and drives it as the system does, then saves an interactive and
 * an ambient frame as PNGs under target/. Run it with
 * {@code mvn -q test -Dtest=WatchFaceHost -Dsize=320 -Dlevel=45 -Dscale=50 -Dzone=Asia/Tokyo}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {

    /** The canvas of the last frame drawn. */
    static Canvas frame;

    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        battery(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", Integer.getInteger("level", 45))
                .putExtra("scale", Integer.getInteger("scale", 50)));
        int size = Integer.getInteger("size", 320);
        Bitmap surface = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        CanvasWatchFaceService.Engine engine = start(surface);
        String zone = System.getProperty("zone");
        if (zone != null) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            zone(zone);
        }
        save(surface, "interactive");
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        save(surface, "ambient");
    }

    /** Sends the battery state as the system does, as a sticky broadcast. */
    static void battery(Intent intent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    /** Starts the face on the surface and lets the main looper run its first tick. */
    static CanvasWatchFaceService.Engine start(Bitmap surface) {
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(CarbonFirefree.class).onCreateEngine();
        Rect bounds = new Rect(0, 0, surface.getWidth(), surface.getHeight());
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "lockCanvas" -> frame = new Canvas(surface);
                    case "getSurfaceFrame" -> bounds;
                    default -> null;
                });
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, bounds.width(), bounds.height());
        engine.onVisibilityChanged(true);
        shadowOf(getMainLooper()).idle();
        return engine;
    }

    /** Broadcasts a new time zone as the system does and lets the face redraw on its next tick. */
    static void zone(String id) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", id));
        tick();
    }

    /** Moves the wall clock one second on and runs what is due then. */
    static void tick() {
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 1000);
        shadowOf(getMainLooper()).idle();
    }

    private static void save(Bitmap surface, String name) throws Exception {
        File file = new File("target", "carbonfirefree-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            surface.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
