/*
 * Draws a canvas watch face made only of bitmap slices cut from one font sheet drawable, laid over
 * one of two background drawables. The layout is defined on a 640×640 reference grid. onCreate
 * loads the source sheets. onSurfaceChanged turns reference coordinates into pixel scale factors
 * and cuts the digit, weekday and bar slices at that scale. onDraw places those slices for the
 * time, date, seconds and battery. A Handler redraws once a second while the face is visible and
 * interactive, and the system tick redraws it otherwise. The battery percentage is shared through
 * an outer field that a self-removing receiver fills in.
 */
package com.prilevio.carbonfirefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.SurfaceHolder;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CarbonFirefree extends CanvasWatchFaceService {

    /**
     * Bold sans-serif face, read only by createTextPaint.
     */
    private static final Typeface NORMAL_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

    /**
     * Battery percentage written by the receiver in batteryLevel and read by onDraw, which clamps
     * it to 0–99 so that each digit indexes a ten-entry slice array; it stays 0 until the first
     * battery broadcast is handled.
     */
    private int batlevel;

    /**
     * Update rate in milliseconds for interactive mode. We update once a second since seconds are
     * displayed in interactive mode.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds all per-surface state; the source bitmaps must be loaded in onCreate before
     * onSurfaceChanged cuts slices from them, and the slices must exist before onDraw runs.
     */
    private class Engine extends CanvasWatchFaceService.Engine {

        /**
         * Last ambient state seen by onAmbientModeChanged; it picks which background onDraw
         * paints.
         */
        boolean mAmbient;

        /**
         * Shared clock, created in onCreate, reset by the time-zone receiver and
         * onVisibilityChanged, and refreshed at the start of every onDraw.
         */
        Time mTime;

        /**
         * Slice arrays indexed by digit value (0–9) or by Time.weekDay (0 = Sunday), so a value
         * can be used directly as an index.
         */
        Bitmap bigDigitBitmaps[] = new Bitmap[10];
        Bitmap smallDigitBitmaps[] = new Bitmap[10];
        Bitmap weekDayBitmaps[] = new Bitmap[7];
        /**
         * The scaled copies are rebuilt only when the surface size differs from theirs.
         */
        Bitmap backgroundBitmap, backgroundBwBitmap, scaledBackgroundBitmap, scaledBackgroundBwBitmap;
        Bitmap fontBitmap, scaledFontBitmap;
        Bitmap indicatorBitmap;
        Bitmap batteryIndicatorBitmap;
        Bitmap secondsIndicatorBitmap;
        /**
         * Reference size divided by actual size; every reference coordinate is divided by these,
         * e.g. a 320 px surface gives 2.0 and the x position 155 lands at 77.5.
         */
        float scaleX = 2.0f;
        float scaleY = 2.0f;
        int referenceWidth = 640;
        int referenceHeight = 640;

        /**
         * Pixel sizes of the digit and weekday cells, derived in onSurfaceChanged and used to cut
         * the slices.
         */
        int scaledDigitWidth, scaledDigitHeight, smallDigitWidth, smallDigitHeight;
        int scaledWeekDayWidth, scaledWeekDayHeight;
        /**
         * Reference-grid geometry of the font sheet: its full size, the 130×180 digit cells, the
         * weekday row and the reference positions of the indicator and bar strips.
         */
        int fontWidth = 650;
        int fontHeight = 650;
        int digitWidth = 130;
        int digitHeight = 180;
        int weekDayWidth = 104;
        int weekDayY = 360;
        int weekDayH = 72;
        int indicatorX = 380;
        int indicatorY = 432;
        int indicatorWidth = 240;
        int indicatorHeight = 40;
        int batteryIndicatorX = 380;
        int batteryIndicatorY = 480;
        int secondsIndicatorX = 380;
        int secondsIndicatorY = 510;
        /**
         * Full reference length of the seconds and battery bars; onDraw crops a prefix of this
         * width to show progress.
         */
        int statBarWidth = 210;
        int statBarHeight = 25;

        /** Whether the display supports fewer bits for each color in ambient mode. */
        boolean mLowBitAmbient;

         /** Handler to update the time periodically in interactive mode. */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Redraws first, then reschedules only while shouldTimerBeRunning holds,
                        // so the chain stops on its own in ambient mode or when hidden.
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns the next tick to the next whole second: at a time ending in
                            // 250 ms the delay is 1000 − 250 = 750 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds the clock in the broadcast time zone before reading the current time
                // again.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        /**
         * Guards against registering or unregistering the time-zone receiver twice; unregistering
         * a receiver that is not registered throws.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        /**
         * Registers a one-shot receiver for the sticky battery broadcast. The result reaches
         * batlevel asynchronously on a later delivery, so the value a given onDraw paints comes
         * from an earlier call.
         */
        private void batteryLevel() {

            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Unregisters on first delivery, so the repeated calls from onDraw do not pile
                    // up registrations.
                    context.unregisterReceiver(this);
                    int rawlevel = intent.getIntExtra("level",-1);
                    int scale = intent.getIntExtra("scale",-1);
                    // Scales the raw level to a percentage, e.g. level 45 of scale 50 gives 90;
                    // missing or invalid extras fall back to 99.
                    if (rawlevel >= 0 && scale > 0)
                    {
                        batlevel = rawlevel * 100 / scale;
                    } else
                    {
                        batlevel = 99;
                    }
                }

            };

            CarbonFirefree.this.registerReceiver(batteryLevelReceiver,batteryFilter);
        }

        /**
         * Sets the system UI style, hides the system clock, and loads the three source bitmaps
         * that onSurfaceChanged later scales and slices.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            setWatchFaceStyle(new WatchFaceStyle.Builder(CarbonFirefree.this)
                            .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                            .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE)
                            .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE)
                            .setStatusBarGravity(Gravity.CENTER_HORIZONTAL)
                            .setShowUnreadCountIndicator(true)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setShowSystemUiTime(false)
                            .build());

            Resources resources = CarbonFirefree.this.getResources();

            // The casts assume these resources decode as plain bitmap drawables.
            Drawable currentBackground = resources.getDrawable(R.drawable.v8carbonfiref1, null);
            backgroundBitmap = ((BitmapDrawable) currentBackground).getBitmap();

            Drawable currentBackgroundBw = resources.getDrawable(R.drawable.v8carbonfirebw, null);
            backgroundBwBitmap = ((BitmapDrawable) currentBackgroundBw).getBitmap();

            Drawable currentFont = resources.getDrawable(R.drawable.v8fontcarbofire, null);
            fontBitmap = ((BitmapDrawable) currentFont).getBitmap();

            // Starts the first battery read early so a percentage is likely stored before the
            // first frame.
            batteryLevel();

            mTime = new Time();
        }

        /**
         * Builds an anti-aliased paint in the bold face with the given colour.
         */
        private Paint createTextPaint(int defaultInteractiveColor) {
            Paint paint = new Paint();
            paint.setColor(defaultInteractiveColor);
            paint.setTypeface(NORMAL_TYPEFACE);
            paint.setAntiAlias(true);
            return paint;
        }

        @Override
        public void onDestroy() {
            // Drops any pending tick so the handler does not invalidate a destroyed engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Records whether the display uses reduced colour depth in ambient mode; absent means
            // false.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        /**
         * Redraws only on a real change of mode, but always re-evaluates the timer, since
         * visibility may also have changed.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (mLowBitAmbient) {
                }
                invalidate();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Everything drawn depends on the surface size, so all slices are recut here; onDraw
         * relies on this having run at least once.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            // E.g. a 320×320 surface gives scale 2.0 on both axes; a surface larger than 640 gives
            // a scale below 1 and enlarges the art.
            scaleX = (float) referenceWidth / width;
            scaleY = (float) referenceHeight / height;

            // The backgrounds are scaled straight to the surface size, independent of scaleX and
            // scaleY.
            if (   scaledBackgroundBitmap == null
                || scaledBackgroundBitmap.getWidth() != width
                || scaledBackgroundBitmap.getHeight() != height) {
                scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width, height, false);
            }

            if (   scaledBackgroundBwBitmap == null
                    || scaledBackgroundBwBitmap.getWidth() != width
                    || scaledBackgroundBwBitmap.getHeight() != height) {
                scaledBackgroundBwBitmap = Bitmap.createScaledBitmap(backgroundBwBitmap, width, height, true);
            }

            // Scales the 650×650 sheet by the same factors, e.g. to 325×325 at scale 2.0, so cell
            // offsets can be computed in scaled pixels.
            if (   scaledFontBitmap == null
                    || scaledFontBitmap.getWidth() != fontWidth / scaleX
                    || scaledFontBitmap.getHeight() != fontHeight / scaleY) {
                scaledFontBitmap = Bitmap.createScaledBitmap(fontBitmap, (int) (fontWidth / scaleX), (int) (fontHeight / scaleY), true);
            }

            // The indicator and status bar strips are cut from the freshly scaled font sheet on
            // every surface change, like the digit cells below.
            indicatorBitmap = Bitmap.createBitmap(scaledFontBitmap, (int) (indicatorX / scaleX), (int) (indicatorY / scaleY), (int) (indicatorWidth / scaleX), (int) (indicatorHeight / scaleY));

            batteryIndicatorBitmap = Bitmap.createBitmap(scaledFontBitmap, (int) (batteryIndicatorX / scaleX), (int) (batteryIndicatorY / scaleY), (int) (statBarWidth / scaleX), (int) (statBarHeight / scaleY));

            secondsIndicatorBitmap = Bitmap.createBitmap(scaledFontBitmap, (int) (secondsIndicatorX / scaleX), (int) (secondsIndicatorY / scaleY), (int) (statBarWidth / scaleX), (int) (statBarHeight / scaleY));

            // At scale 2.0 the digit cells become 65×90 and the weekday cells 52×36.
            scaledDigitWidth = (int) (digitWidth / scaleX);
            scaledDigitHeight = (int) (digitHeight / scaleY);
            scaledWeekDayWidth = (int) (weekDayWidth / scaleX);
            scaledWeekDayHeight = (int) (weekDayH / scaleY);

            // Small digits are the big digit slices shrunk by 2.5, e.g. 65×90 becomes 26×36.
            smallDigitWidth = (int) (scaledDigitWidth / 2.5);
            smallDigitHeight = (int) (scaledDigitHeight / 2.5);

            int i = 0;
            // The sheet holds the digits in two rows of five, so index i = 5·row + column gives
            // 0–4 on the top row and 5–9 below.
            for (int y_i = 0; y_i < 2; y_i++) {
                for (int x_i = 0; x_i < 5; x_i++) {
                    bigDigitBitmaps[i] = Bitmap.createBitmap(   scaledFontBitmap,
                                                                scaledDigitWidth * x_i, scaledDigitHeight * y_i,
                                                                scaledDigitWidth, scaledDigitHeight);
                    smallDigitBitmaps[i] = Bitmap.createScaledBitmap(bigDigitBitmaps[i],
                                                                    smallDigitWidth,
                                                                    smallDigitHeight,
                                                                    true);
                    i++;
                }
            }

            // The first weekday row holds six cells stored at indices 1–6, matching Time.weekDay
            // for Monday through Saturday.
            i = 1;
            for (int x_i = 0; x_i < 6; x_i++) {
                // The cell x offset is column times the scaled width, and all six share the scaled
                // y of the weekday row.
                weekDayBitmaps[i] = Bitmap.createBitmap(scaledFontBitmap,
                                                        scaledWeekDayWidth * x_i, (int) (weekDayY / scaleY),
                                                        scaledWeekDayWidth, scaledWeekDayHeight);
                i++;
            }

            // Sunday
            weekDayBitmaps[0] = Bitmap.createBitmap(scaledFontBitmap,
                    0, (int) (weekDayY / scaleY + scaledWeekDayHeight),
                    scaledWeekDayWidth, scaledWeekDayHeight);

            // The scaled sheet is dropped here. From now on onDraw uses only the slices cut above,
            // and the next surface change scales the source sheets again.
            scaledFontBitmap = null;

            // The base class is told of the change only after every slice onDraw needs has been
            // rebuilt.
            super.onSurfaceChanged(holder, format, width, height);
        }

        /**
         * Paints the background, then the slices, with every position given on the reference grid
         * and divided by the scale factors.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            mTime.setToNow();
            // Requests a fresh reading for a later frame; this frame draws the value already
            // stored.
            batteryLevel();

            if (!mAmbient) {
                canvas.drawBitmap(scaledBackgroundBitmap, 0, 0, null);
            } else {
                canvas.drawBitmap(scaledBackgroundBwBitmap, 0, 0, null);
            }

            // 100 would index past digit 9, so the percentage is held at 99, which also fills the
            // bar.
            if (batlevel > 99) {
                batlevel = 99;
            }

            int day = 0;

            // Clamps weekDay into 0–6 so it always indexes a stored slice, with 0 being Sunday.
            if (mTime.weekDay > 6 || mTime.weekDay < 0) {
                day = 0; /* sunday */
            } else {
                day = mTime.weekDay;
            }

            // Draw digits
            canvas.drawBitmap(bigDigitBitmaps[mTime.hour / 10], 25.0f / scaleX, 120.0f / scaleY, null);
            // Hours are 0–23 and minutes 0–59, so the tens digit is at most 5 and every index
            // stays within 0–9.
            canvas.drawBitmap(bigDigitBitmaps[mTime.hour % 10], 155.0f / scaleX, 120.0f / scaleY, null);
            canvas.drawBitmap(bigDigitBitmaps[mTime.minute / 10], 355.0f / scaleX, 120.0f / scaleY, null);
            canvas.drawBitmap(bigDigitBitmaps[mTime.minute % 10], 485.0f / scaleX, 120.0f / scaleY, null);
            canvas.drawBitmap(smallDigitBitmaps[mTime.second / 10], 175.0f / scaleX, 333.0f / scaleY, null);
            canvas.drawBitmap(smallDigitBitmaps[mTime.second % 10], 227.0f / scaleX, 333.0f / scaleY, null);

            // The bar shows the fraction of the minute elapsed, e.g. second 30 at scale 2.0 gives
            // 0.5 × 105 = 52 px.
            int lengthS = (int) ((mTime.second/60.0f) * (statBarWidth / scaleX));
            // A cropped bitmap must be at least 1 px wide, so second 0 still draws a 1 px sliver.
            if (lengthS < 1) lengthS = 1;
            Bitmap statS = Bitmap.createBitmap(secondsIndicatorBitmap, 0, 0, lengthS, (int) (statBarHeight / scaleY));
            canvas.drawBitmap(statS, (indicatorX + 2) / scaleX, 355.0f / scaleY, null);
            // The frame strip is drawn after the bar so it sits on top of it.
            canvas.drawBitmap(indicatorBitmap, (indicatorX - 12) / scaleX, 350.0f / scaleY, null);

            // Battery digits reuse the small digit slices at the seconds columns, one row lower.
            canvas.drawBitmap(smallDigitBitmaps[batlevel / 10], 175.0f / scaleX, 430.0f / scaleY, null);
            canvas.drawBitmap(smallDigitBitmaps[batlevel % 10], 227.0f / scaleX, 430.0f / scaleY, null);

            // Divides by 99 because the clamp makes 99 the maximum, so a full charge spans the
            // whole bar.
            int lengthB = (int) ((batlevel / 99.0f) * (statBarWidth / scaleX));
            if (lengthB < 1) lengthB = 1;
            Bitmap statB = Bitmap.createBitmap(batteryIndicatorBitmap, 0, 0, lengthB, (int) (statBarHeight / scaleY));
            canvas.drawBitmap(statB, (indicatorX + 2) / scaleX, 455.0f / scaleY, null);
            canvas.drawBitmap(indicatorBitmap, (indicatorX - 12) / scaleX, 450.0f / scaleY, null);

            // Day of month 1–31 as two small digits.
            canvas.drawBitmap(smallDigitBitmaps[mTime.monthDay / 10], 26.0f / scaleX, 531.0f / scaleY, null);

            canvas.drawBitmap(smallDigitBitmaps[mTime.monthDay % 10], 78.0f / scaleX, 531.0f / scaleY, null);

            // Time.month counts from 0, so one is added to show 1–12.
            canvas.drawBitmap(smallDigitBitmaps[(mTime.month + 1) / 10], 175.0f / scaleX, 531.0f / scaleY, null);
            canvas.drawBitmap(smallDigitBitmaps[(mTime.month + 1) % 10], 227.0f / scaleX, 531.0f / scaleY, null);

            // Shows the last two digits of the year; this is correct for years 2000–2099.
            canvas.drawBitmap(smallDigitBitmaps[(mTime.year % 2000) / 10], 330.0f / scaleX, 531.0f / scaleY, null);
            canvas.drawBitmap(smallDigitBitmaps[(mTime.year % 2000) % 10], 382.0f / scaleX, 531.0f / scaleY, null);

            // Draws the weekday slice chosen by the clamped day index.
            canvas.drawBitmap(weekDayBitmaps[day], 508.0f / scaleX, 531.0f / scaleY, null);

        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // The time-zone listener runs only while visible, and the clock is reloaded with the
            // default zone on return in case a change was missed meanwhile.
            if (visible) {
                registerReceiver();

                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Both registerReceiver and unregisterReceiver toggle mRegisteredTimeZoneReceiver before
         * acting, so repeated visibility changes are harmless.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            CarbonFirefree.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            CarbonFirefree.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Clears pending ticks first so that restarting never leaves two tick chains running.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // Checks the live base-class state rather than mAmbient, so the result is right even
            // before mAmbient updates.
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        static final int MSG_UPDATE_TIME = 0;
    }
}
