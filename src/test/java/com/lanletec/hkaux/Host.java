/*
 * Test helpers that play the system's and the engine's part around the HKAux, HKController and
 * HKPicker calls. Many steps the system would run later are posted to the main looper, so plug,
 * unplug, deliver and answerPicker end with idle(), and tests call idle() themselves after
 * starting things. Background jobs are waited for with await(), which polls a flag instead of
 * running the looper. touch() and runSurfaceCallbacks() work on HKAux.surfaceView, so HKAux.start
 * must have run first.
 */
package com.lanletec.hkaux;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.SurfaceHolder;

import com.unity3d.player.UnityPlayerActivity;

import host.FolderDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part around the helpers under Robolectric, as the engine and the system do on a
 * device: the player activity, the document storage, input device events and the picker's answer.
 */
final class Host {
    private Host() {}

    static Activity startPlayer() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // and has a window for the decor-view checks.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Registers the document storage stand-in over folder. */
    static FolderDocumentsProvider serve(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        // Building through Robolectric registers the provider under its authority, so
        // ContentResolver calls with host.documents URIs reach it.
        FolderDocumentsProvider provider =
                Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        // root is set after create, so onCreate runs while root is still null; onCreate does not
        // read it.
        provider.root = folder;
        return provider;
    }

    static InputDevice pad(int id, String name, int vid, int pid) {
        // The sources mark the device as both gamepad and joystick; the sign of the id decides
        // isVirtual().
        return new InputDevice.Builder().setId(id).setName(name).setVendorId(vid).setProductId(pid)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
    }

    static void plug(Activity act, InputDevice d) {
        // The device is registered first, so a listener that looks up the id finds it.
        shadowOf((InputManager) act.getSystemService(Context.INPUT_SERVICE)).addInputDevice(d);
        deliver(1, d.getId());   // MSG_DEVICE_ADDED
    }

    static void unplug(Activity act, int id) {
        shadowOf((InputManager) act.getSystemService(Context.INPUT_SERVICE)).removeInputDevice(id);
        deliver(2, id);          // MSG_DEVICE_REMOVED
    }

    /** The system's device event, sent to every registered InputDeviceListener on its handler. */
    static void deliver(int msg, int id) {
        // Calls a private method of InputManagerGlobal by name, so this depends on the Android
        // sources Robolectric runs; msg is the message code and id the device id.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, msg), ClassParameter.from(int.class, id));
        // Listeners receive the event on their handlers, which run only when the looper is idled.
        idle();
    }

    /** Answers the picker that HKPicker started: with picked, or cancelled when it is null. */
    static Intent answerPicker(Activity act, Uri picked) {
        // Starting the picker may be posted, so the looper is drained before the started intent is
        // read.
        idle();
        ShadowActivity sa = shadowOf(act);
        // Throws NullPointerException if nothing was started for a result, so call this only after
        // a pick call.
        Intent request = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(request, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked));
        idle();
        return request;
    }

    /** A touch of one or more fingers at (x, y) pairs, in pixels, sent to HKAux's SurfaceView. */
    static void touch(int action, long downTime, long time, float... xy) {
        // Each x, y pair is one finger; pointer ids follow the argument order (0, then 1), and an
        // odd trailing value is dropped.
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Meta and button state are 0, both precisions are 1, and device id, edge flags, source
        // and flags are all 0.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatched straight to the view, so the event skips the window and reaches the view's
        // touch handling directly.
        HKAux.surfaceView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** What the system does with the surface of the SurfaceView: created, changed, destroyed. */
    static int runSurfaceCallbacks() {
        // The view must already exist; the fake holder keeps the callbacks that were added to it.
        FakeSurfaceHolder h = shadowOf(HKAux.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : h.getCallbacks()) {
            c.surfaceCreated(h);
            c.surfaceChanged(h, 0, HKAux.surfaceView.getWidth(), HKAux.surfaceView.getHeight());
            // Each callback gets the full create, change and destroy cycle at the view's current
            // size before the next callback starts.
            c.surfaceDestroyed(h);
        }
        return h.getCallbacks().size();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for a background job of the helpers to end. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 6000 checks 10 ms apart, about 60 seconds, then one last check before giving up.
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
