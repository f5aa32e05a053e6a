/*
 * Tests the watch face by starting it through WatchFaceHost on a bitmap-backed surface and
 * checking the Robolectric canvas description of the last frame, where each drawBitmap line names
 * the sheet cell it copied and where it landed. setUp fixes the zone, clock and battery so every
 * frame is predictable. Most tests call start, then call tick or engine callbacks, then inspect
 * WatchFaceHost.frame. Positions are given for a 320 px surface. assertDrawn turns a digit into
 * the regex of its font sheet cell.
 */
package com.prilevio.carbonfirefree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Drives the face through {@link WatchFaceHost} at 320 px, where every reference coordinate is
 * halved, and reads from the frame's description which font sheet cell went where.
 */
@RunWith(RobolectricTestRunner.class)
public class CarbonFirefreeTest {

    @Before
    public void setUp() {
        // The face formats local time, so a fixed default zone keeps the drawn digits at 13:45:09.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        at("2026-03-07T13:45:09Z");
        // The broadcast is sticky, so a receiver the face registers later still gets 45 of 50 at
        // once.
        WatchFaceHost.battery(battery(45, 50));
    }

    @Test
    public void startsAndFitsTheSurface() {
        CanvasWatchFaceService.Engine engine =
                WatchFaceHost.start(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));

        assertTrue(description().startsWith("Bitmap (400 x 400)\nBitmap for resource:"
                + "com.prilevio.carbonfirefree:drawable/v8carbonfiref1 scaled to 400 x 400\n"));
        // The 320 px cell of 65 by 90 at (12,60), scaled by 400/320, becomes 81 by 112 at (15,75),
        // which is the first hour digit.
        assertTrue(description().contains(" with width 81 and height 112 at (15,75)"));

        // A larger surface later scales the sheets and the bar strips again: 10 of 60 seconds
        // on the 157 px bar.
        engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 480, 480);
        // Advances the clock to 13:45:10 and runs the redraw that the face queued on the main
        // looper.
        WatchFaceHost.tick();
        assertTrue(description().contains("drawable/v8carbonfiref1 scaled to 480 x 480\n"));
        assertTrue(description().contains("with width 26 and height 18 at (286,266)"));
    }

    @Test
    public void drawsTheTime() {
        start();

        assertDrawn(1, "12,60");
        assertDrawn(3, "77,60");
        assertDrawn(4, "177,60");
        assertDrawn(5, "242,60");
        // The seconds 09 sit on the lower row, below the hours and minutes.
        assertDrawn(0, "87,166");
        assertDrawn(9, "113,166");
        // 9 of 60 seconds on the 105 px bar.
        assertTrue(description().contains("with width 15 and height 12 at (191,177)"));
    }

    @Test
    public void drawsTheDate() {
        at("2027-01-03T10:00:00Z");
        start();

        // For 3 January 2027 the row reads day 03, month 01 and year 27.
        assertDrawn(0, "13,265");
        assertDrawn(3, "39,265");
        assertDrawn(0, "87,265");
        assertDrawn(1, "113,265");
        assertDrawn(2, "165,265");
        assertDrawn(7, "191,265");
        // Sunday is cut from the start of the row below Monday to Saturday.
        assertTrue(description().contains("at (0,216) with width 52 and height 36 at (254,265)"));
    }

    @Test
    public void drawsTheBatteryLevel() {
        // With no level or scale extras, both battery digits show 9.
        WatchFaceHost.battery(new Intent(Intent.ACTION_BATTERY_CHANGED));
        start();
        assertDrawn(9, "87,215");
        assertDrawn(9, "113,215");

        WatchFaceHost.battery(battery(45, 50));
        WatchFaceHost.tick();
        // 45 of 50 is 90 per cent, and 90 per cent of the 105 px bar is drawn as 95 px.
        assertDrawn(9, "87,215");
        assertDrawn(0, "113,215");
        assertTrue(description().contains("with width 95 and height 12 at (191,227)"));

        WatchFaceHost.battery(battery(100, 100));
        WatchFaceHost.tick();
        // A full battery still shows 99 in the two digit cells, and the bar fills all 105 px.
        assertDrawn(9, "87,215");
        assertDrawn(9, "113,215");
        assertTrue(description().contains("with width 105 and height 12 at (191,227)"));
    }

    @Test
    public void ticksOnlyWhileVisibleAndInteractive() {
        CanvasWatchFaceService.Engine engine = start();

        WatchFaceHost.tick();
        // After one tick the seconds read 10.
        assertDrawn(1, "87,166");
        assertDrawn(0, "113,166");
        assertTrue(tickPending());

        engine.onAmbientModeChanged(true);
        // Entering ambient mode or turning invisible must cancel the pending per-second redraw.
        assertFalse(tickPending());
        engine.onAmbientModeChanged(false);
        assertTrue(tickPending());
        engine.onVisibilityChanged(false);
        assertFalse(tickPending());
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        assertFalse(tickPending());
    }

    @Test
    public void ambientModeDrawsTheBlackAndWhiteBackground() {
        CanvasWatchFaceService.Engine engine = start();

        engine.onAmbientModeChanged(true);
        Canvas ambient = WatchFaceHost.frame;
        assertTrue(description().contains("drawable/v8carbonfirebw scaled to 320 x 320 with filter true\n"));

        engine.onTimeTick();
        // onTimeTick draws again, and each draw locks a new Canvas, so the frame reference
        // changes.
        assertNotSame(ambient, WatchFaceHost.frame);
    }

    @Test
    public void followsTimeZoneChangesWhileVisible() {
        CanvasWatchFaceService.Engine engine = start();

        WatchFaceHost.zone("Asia/Tokyo");
        // 13:45 UTC is 22:45 in Tokyo.
        assertDrawn(2, "12,60");
        assertDrawn(2, "77,60");

        engine.onVisibilityChanged(false);
        // The time zone receiver is registered only while the face is visible.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)));
    }

    private static CanvasWatchFaceService.Engine start() {
        return WatchFaceHost.start(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
    }

    private static void at(String instant) {
        SystemClock.setCurrentTimeMillis(Instant.parse(instant).toEpochMilli());
    }

    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale);
    }

    private static String description() {
        return shadowOf(WatchFaceHost.frame).getDescription();
    }

    /** Asserts that the digit's cell of the sheet, 65 by 90 px at 320 px, was drawn at the position. */
    private static void assertDrawn(int digit, String position) {
        // Digit 7 maps to the cell at (130,90), column 7 % 5 and row 7 / 5. The .* skips the
        // scaling text between the source and destination parts.
        String cell = "at \\(" + 65 * (digit % 5) + "," + 90 * (digit / 5) + "\\) with width 65 and height 90 .*at \\("
                + position + "\\)$";
        // MULTILINE lets $ end each drawn line, so the match checks only that one draw.
        assertTrue(digit + " at " + position, Pattern.compile(cell, Pattern.MULTILINE).matcher(description()).find());
    }

    private static boolean tickPending() {
        // A next task time of zero means no task is queued on the main looper.
        return !shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero();
    }
}
