package com.lanletec.hkaux;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Shows a full-screen Presentation on a secondary display and exposes a
 * SurfaceView on it. In GPU mode the view's Surface is handed to the native
 * renderer; touches on the view are tracked as normalized coordinates.
*/
public class HKAux {

    static {
        try {
            System.loadLibrary("hkgpu");
        } catch (Throwable ignored) {
            // the native library is optional; a load failure is ignored
        }
    }

    
    // The legacy visibility flags that hideBars() sets: immersive full screen without the bars.
    static final int HIDE_BARS_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Hides status and navigation bars on a window. A null window does nothing and any failure is
     * swallowed. On API 30 and up the insets controller is used, and the legacy visibility flags
     * are applied on every version as well.
     */
    static void hideBars(Window w) {
        if (w == null) return;
        try {
            View dv = w.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // Lets the window lay out under the bars instead of being inset by them.
                    w.setDecorFitsSystemWindows(false);
                    WindowInsetsController ic = w.getInsetsController();
                    if (ic != null) {
                        ic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        // The bars can still be pulled in with a swipe, and they then slide away
                        // again on their own.
                        ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                } catch (Throwable ignored) {}
            }
            dv.setSystemUiVisibility(HIDE_BARS_FLAGS);
            // Whenever the navigation bar becomes visible again, the same flags are reapplied, so
            // the window keeps returning to the hidden state.
            dv.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int v) {
                    if ((v & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        dv.setSystemUiVisibility(HIDE_BARS_FLAGS);
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    // normalized touch
    static volatile float touchX = -1f, touchY = -1f;
    /**
     * touchX and touchY hold the first pointer of the latest event as a fraction of the view size.
     * For example, x=540 on a 1080-wide view gives 0.5. Both stay -1 until the first touch, and a
     * finger dragged past an edge can give values below 0 or above 1.
     */
    public static float getTouchX() { return touchX; }
    public static float getTouchY() { return touchY; }
    // bumped on an ACTION_DOWN
    static volatile int tapSeq = 0;
    /**
     * Counts every first-finger press, not only clean taps. Readers compare it with the value they
     * saw last to notice new presses.
     */
    public static int getTapSeq() { return tapSeq; }

    // 2-finger gesture state
    static volatile int touchCount = 0;            // currently-down finger count
    /**
     * These keep their last values after fingers lift. Read touchCount to know how many of the two
     * slots are current.
     */
    static volatile float t0x = -1f, t0y = -1f;    // pointer 0 (normalized)
    static volatile float t1x = -1f, t1y = -1f;    // pointer 1 (normalized)
    public static int getTouchCount() { return touchCount; }
    public static float getT0X() { return t0x; }
    public static float getT0Y() { return t0y; }
    public static float getT1X() { return t1x; }
    public static float getT1Y() { return t1y; }

    // clean-tap detection: a single-finger tap that never became a 2-finger gesture
    // (no second finger down + quick + small movement). Bumps cleanTapSeq and
    // records the tap position.
    static volatile int cleanTapSeq = 0;
    static volatile float cleanTapX = -1f, cleanTapY = -1f;
    public static int getCleanTapSeq() { return cleanTapSeq; }
    public static float getCleanTapX() { return cleanTapX; }
    public static float getCleanTapY() { return cleanTapY; }

    // gesture bookkeeping for clean-tap detection
    static long downTimeMs = 0;
    static float downX = 0, downY = 0;
    static int gestureMaxPointers = 0;

    static Presentation pres;
    static SurfaceView surfaceView;
    static Activity activity;
    /**
     * start() overwrites this before the surface callbacks exist, so the default only matters if
     * start() is never called.
     */
    static boolean gpu = true;

    // Hands the presentation's Surface to the native renderer, or clears it
    // when the surface is destroyed. Only called when gpu is set.
    static native void nativeSetSurface(Surface s);
    static native void nativeClearSurface();

    // Whether a secondary display is available: a presentation display, or
    // else any display other than the default one.
    public static boolean hasSecondary(Activity a) {
        // Uses the same display lookup as start() without keeping the display. Any failure is
        // logged and reported as false.
        try {
            DisplayManager dm = (DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE);
            Display[] pd = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (pd != null && pd.length > 0) return true;
            Display[] all = dm.getDisplays();
            if (all != null) for (Display d : all) if (d.getDisplayId() != Display.DEFAULT_DISPLAY) return true;
        } catch (Throwable t) { Log.i("HKAux", "hasSecondary failed: " + t); }
        return false;
    }

    // Start on the external display specifically. true if a 2nd display was found.
    // useGpuSurface=true: the presentation's surface is handed to the native renderer.
    public static boolean start(Activity a, boolean useGpuSurface) {
        // Returns true as soon as a display is found and the UI work is queued. Failures inside
        // the queued Runnable are swallowed, so true does not prove the presentation was shown.
        try {
            DisplayManager dm = (DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE);
            // Find the external display: try PRESENTATION, then any display != DEFAULT.
            Display[] pd = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            final Display target;
            if (pd != null && pd.length > 0) {
                target = pd[0];
            } else {
                Display found = null;
                Display[] all = dm.getDisplays();
                if (all != null) for (Display d : all) if (d.getDisplayId() != Display.DEFAULT_DISPLAY) { found = d; break; }
                target = found;
            }
            Log.i("HKAux", "start: presDisplays=" + (pd==null?0:pd.length) + " target=" + (target==null?"null":target.getDisplayId()));
            if (target == null) return false;
            // These are set before posting, so the surface callbacks and setShown() see them.
            gpu = useGpuSurface;
            activity = a;
            // The Presentation and its views are built on the UI thread.
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        hideBars(a.getWindow());

                        pres = new Presentation(a, target);
                        // NOT_FOCUSABLE keeps input focus on the activity window.
                        pres.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        hideBars(pres.getWindow());

                        surfaceView = new SurfaceView(pres.getContext());
                        pres.setContentView(surfaceView);

                        // track normalized touch on this surface for virtual controls
                        surfaceView.setOnTouchListener(new View.OnTouchListener() {
                            @Override public boolean onTouch(View v, MotionEvent e) {
                                // A view that has not been laid out yet has size 0. Skipping it
                                // avoids a division by zero while still consuming the event.
                                int vw = v.getWidth(), vh = v.getHeight();
                                if (vw > 0 && vh > 0) {
                                    touchX = e.getX() / vw;
                                    touchY = e.getY() / vh;
                                    // live finger set
                                    int pc = e.getPointerCount();
                                    int act = e.getActionMasked();
                                    // On UP and POINTER_UP the event still contains the lifting
                                    // pointer at getActionIndex(). It is skipped so that
                                    // touchCount counts only fingers still down. With two fingers
                                    // down and the second lifting, pc=2 and excl=1, so touchCount
                                    // becomes 1.
                                    int excl = (act == MotionEvent.ACTION_POINTER_UP
                                             || act == MotionEvent.ACTION_UP) ? e.getActionIndex() : -1;
                                    // CANCEL only zeroes the count; the t0 and t1 positions are
                                    // left as they were.
                                    if (act == MotionEvent.ACTION_CANCEL) {
                                        touchCount = 0;
                                    } else {
                                        int idx = 0;
                                        for (int i = 0; i < pc; i++) {
                                            if (i == excl) continue;     // this pointer is lifting
                                            float px = e.getX(i) / vw;
                                            float py = e.getY(i) / vh;
                                            // Only the first two remaining pointers get positions.
                                            // A third finger is counted in touchCount, but its
                                            // position is not kept.
                                            if (idx == 0)      { t0x = px; t0y = py; }
                                            else if (idx == 1) { t1x = px; t1y = py; }
                                            idx++;
                                        }
                                        touchCount = idx;
                                    }
                                    // A clean tap needs three things: one finger for the whole
                                    // gesture, under 350 ms from down to up, and movement under
                                    // 0.03 of the view on each axis. On a 1080-wide view that is
                                    // under about 32 px.
                                    if (act == MotionEvent.ACTION_DOWN) {
                                        tapSeq++;
                                        downTimeMs = e.getEventTime();
                                        downX = touchX; downY = touchY;
                                        gestureMaxPointers = 1;
                                    } else if (act == MotionEvent.ACTION_POINTER_DOWN) {
                                        // This value only grows during a gesture. Once a second
                                        // finger has touched, the final UP never counts as a clean
                                        // tap.
                                        if (e.getPointerCount() > gestureMaxPointers) gestureMaxPointers = e.getPointerCount();
                                    } else if (act == MotionEvent.ACTION_UP) {
                                        // single-finger tap -> not a gesture, quick, small move
                                        if (gestureMaxPointers == 1
                                                && (e.getEventTime() - downTimeMs) < 350
                                                && Math.abs(touchX - downX) < 0.03f
                                                && Math.abs(touchY - downY) < 0.03f) {
                                            // The position is written before the sequence is
                                            // bumped. A reader that sees the new cleanTapSeq
                                            // therefore reads this tap's position.
                                            cleanTapX = touchX; cleanTapY = touchY;
                                            cleanTapSeq++;
                                        }
                                    }
                                }
                                // Every event is consumed, so the view keeps receiving the rest of
                                // each gesture.
                                return true;
                            }
                        });

                        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                            @Override public void surfaceCreated(SurfaceHolder h) {
                                if (gpu) { try { nativeSetSurface(h.getSurface()); } catch (Throwable ignored) {} }
                            }
                            @Override public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                                // The surface is re-sent on every size or format change, so the
                                // native side can receive the same Surface more than once.
                                if (gpu) { try { nativeSetSurface(h.getSurface()); } catch (Throwable ignored) {} }
                            }
                            @Override public void surfaceDestroyed(SurfaceHolder h) {
                                // The Surface must not be used after surfaceDestroyed returns, so
                                // it is cleared here.
                                if (gpu) { try { nativeClearSurface(); } catch (Throwable ignored) {} }
                            }
                        });

                        pres.show();
                    } catch (Throwable ignored) {}
                }
            });
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Shows or hides the external presentation.
    public static void setShown(boolean shown) {
        // The pair is snapshotted once. pres is only assigned inside start()'s queued Runnable, so
        // a call made before that runs does nothing.
        final Activity a = activity; final Presentation p = pres;
        if (a == null || p == null) return;
        a.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                if (shown) {
                    if (!p.isShowing()) p.show();
                    hideBars(a.getWindow());          // hide system bars on the activity window
                    hideBars(p.getWindow());          // and on the presentation window
                } else {
                    if (p.isShowing()) p.hide();
                }
            } catch (Throwable ignored) {}
        }});
    }
}
