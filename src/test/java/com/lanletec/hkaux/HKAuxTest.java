/*
 * Checks that HKAux shows a Presentation with a full-size SurfaceView on a secondary display and
 * reads touches from it. Displays are added through Robolectric's ShadowDisplayManager, and each
 * start or show change is checked only after Host.idle() has run the main looper. Touches go in as
 * pixel coordinates through Host.touch and come back as fractions of the 1080 × 720 view.
 */
package com.lanletec.hkaux;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Presentation;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class HKAuxTest {
    /**
     * Mask checked on both the presentation's and the activity's decor views; the test only needs
     * these bits set and does not require other bits to be cleared.
     */
    static final int BARS_HIDDEN = 0x1706;

    /**
     * Shared setup for tests that need HKAux already started; idle() lets the posted show run
     * before any check.
     */
    static Activity startOnSecondDisplay(boolean gpu) {
        Activity act = Host.startPlayer();
        // With these dp qualifiers the test expects a 1080 × 720 pixel view, and every touch
        // fraction below depends on that size.
        ShadowDisplayManager.addDisplay("w1080dp-h720dp");
        assertTrue(HKAux.start(act, gpu));
        Host.idle();
        return act;
    }

    @Test
    public void showsAPresentationOnTheSecondDisplay() {
        Activity act = Host.startPlayer();
        assertFalse(HKAux.hasSecondary(act));
        // With only the default display present, start returns false.
        assertFalse(HKAux.start(act, false));
        ShadowDisplayManager.addDisplay("w1080dp-h720dp");
        assertTrue(HKAux.hasSecondary(act));
        assertTrue(HKAux.start(act, false));
        Host.idle();

        Presentation p = HKAux.pres;
        assertTrue(p.isShowing());
        assertNotEquals(Display.DEFAULT_DISPLAY, p.getDisplay().getDisplayId());
        SurfaceView v = HKAux.surfaceView;
        assertSame(v, ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(1080, v.getWidth());
        assertEquals(720, v.getHeight());
        assertEquals(BARS_HIDDEN, p.getWindow().getDecorView().getSystemUiVisibility() & BARS_HIDDEN);
        assertEquals(BARS_HIDDEN, act.getWindow().getDecorView().getSystemUiVisibility() & BARS_HIDDEN);

        // setShown hides and then shows the same Presentation object p, not a new one.
        HKAux.setShown(false);
        Host.idle();
        assertFalse(p.isShowing());
        HKAux.setShown(true);
        Host.idle();
        assertTrue(p.isShowing());
    }

    @Test
    public void tracksTouchesAndCleanTaps() {
        startOnSecondDisplay(false);
        int taps = HKAux.getTapSeq(), clean = HKAux.getCleanTapSeq();

        // Down and up 100 ms apart, and 8 by 5 pixels apart, still count as a clean tap; the up
        // point is reported, 548/1080 ≈ 0.507.
        Host.touch(MotionEvent.ACTION_DOWN, 0, 0, 540, 360);
        Host.touch(MotionEvent.ACTION_UP, 0, 100, 548, 365);
        assertEquals(548f / 1080, HKAux.getTouchX(), 1e-6);
        assertEquals(365f / 720, HKAux.getTouchY(), 1e-6);
        assertEquals(0, HKAux.getTouchCount());
        assertEquals(taps + 1, HKAux.getTapSeq());
        assertEquals(clean + 1, HKAux.getCleanTapSeq());
        assertEquals(548f / 1080, HKAux.getCleanTapX(), 1e-6);
        assertEquals(365f / 720, HKAux.getCleanTapY(), 1e-6);

        // two fingers: both tracked, the lifting one dropped, and no clean tap at the end
        Host.touch(MotionEvent.ACTION_DOWN, 0, 0, 108, 72);
        // The pointer index shifted into the action marks finger index 1 as the one going down;
        // 108/1080 = 0.1 and 648/720 = 0.9.
        Host.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 20, 108, 72, 972, 648);
        assertEquals(2, HKAux.getTouchCount());
        assertEquals(0.1f, HKAux.getT0X(), 1e-6);
        assertEquals(0.9f, HKAux.getT1Y(), 1e-6);
        // With no index bits, pointer 0 is the one lifting, so the remaining finger becomes T0 and
        // T0X reads 972/1080 = 0.9.
        Host.touch(MotionEvent.ACTION_POINTER_UP, 0, 40, 108, 72, 972, 648);
        assertEquals(1, HKAux.getTouchCount());
        assertEquals(0.9f, HKAux.getT0X(), 1e-6);
        Host.touch(MotionEvent.ACTION_UP, 0, 60, 972, 648);
        assertEquals(0, HKAux.getTouchCount());
        // A gesture that used two fingers still raises the tap count but not the clean-tap count.
        assertEquals(clean + 1, HKAux.getCleanTapSeq());

        // a slow tap is no clean tap
        Host.touch(MotionEvent.ACTION_DOWN, 0, 0, 540, 360);
        Host.touch(MotionEvent.ACTION_UP, 0, 400, 540, 360);
        // taps + 3 because the first tap, the two-finger gesture and this 400 ms tap all count;
        // only the first was clean, so the clean-tap time limit lies between 100 and 400 ms.
        assertEquals(taps + 3, HKAux.getTapSeq());
        assertEquals(clean + 1, HKAux.getCleanTapSeq());
    }

    @Test
    public void handsTheSurfaceToTheRendererInGpuMode() {
        startOnSecondDisplay(true);
        // GPU mode registers exactly one surface callback, and Host runs its create, change and
        // destroy steps.
        assertEquals(1, Host.runSurfaceCallbacks());
        HKAux.nativeClearSurface();   // the renderer is linked: no UnsatisfiedLinkError
    }
}
