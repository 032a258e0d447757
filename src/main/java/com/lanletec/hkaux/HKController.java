package com.lanletec.hkaux;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;

/**
 * Detects which kind of controller is connected.
 * Usage: HKController.start(activity); then read getActiveType() each frame.
*/
public class HKController {

    // controller type
    public static final int NONE     = 0;
    public static final int XBOX     = 1;
    public static final int PS4      = 2;
    public static final int PS5      = 3;
    public static final int NINTENDO = 4;   // Pro Controller / Joy-Con
    public static final int UNKNOWN  = 5;   // generic gamepad / third-party pad

    // latest detection
    static volatile int activeType = NONE;
    static volatile boolean hasGamepad = false;

    // Return the family of the chosen gamepad
    public static int getActiveType() { return activeType; }
    public static boolean hasGamepad() { return hasGamepad; }

    static volatile int vid = 0;
    static volatile int pid = 0;
    static volatile String name = "";
    static volatile int changeSeq = 0;   // bumped only when the detection changes

    // latest detected gamepad identity
    public static int getVid() { return vid; }
    public static int getPid() { return pid; }
    public static String getName() { return name; }
    public static int getChangeSeq() { return changeSeq; }

    static InputManager im;

    // Do an initial scan and attach the InputDeviceListener on the UI thread
    // (Looper.getMainLooper()).
    public static boolean start(Activity a) {
        // The first scan runs on the calling thread and the listener is attached later on the UI
        // thread. A device added between the two is not seen until the next device event.
        try {
            im = (InputManager) a.getSystemService(Context.INPUT_SERVICE);
            rescan(); // initial state
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        // main-Looper handler -> callbacks always on the UI thread
                        im.registerInputDeviceListener(new InputManager.InputDeviceListener() {
                            @Override public void onInputDeviceAdded(int deviceId)   { rescan(); }
                            @Override public void onInputDeviceRemoved(int deviceId) { rescan(); }
                            @Override public void onInputDeviceChanged(int deviceId) { rescan(); }
                        }, new Handler(Looper.getMainLooper()));
                    } catch (Throwable t) { Log.e("HKController", "listener attach failed", t); }
                }
            });
            Log.i("HKController", "started");
            return true;
        } catch (Throwable t) {
            Log.e("HKController", "start failed", t);
            return false;
        }
    }

    // Re-enumerate attached devices and update activeType.
    // synchronized -> called from start() and from the listener callbacks.
    static synchronized void rescan() {
        try {
            int best = NONE;
            boolean pad = false;
            int bvid = 0, bpid = 0;
            String bname = "";
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                if (d == null || d.getId() == KeyCharacterMap.VIRTUAL_KEYBOARD || isVirtual(d)) continue;
                int s = d.getSources();
                // The full mask is compared, so a device must carry every bit of the gamepad or
                // joystick source to count.
                boolean isPad = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                             || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
                if (!isPad) continue;
                int v = d.getVendorId(), p = d.getProductId();
                int c = classify(v, p, d.getName());
                // The first pad found wins; an UNKNOWN pad is replaced by a
                // later pad of a known family.
                if (best == NONE || (best == UNKNOWN && c != UNKNOWN)) {
                    best = c; pad = true;
                    bvid = v; bpid = p; bname = d.getName();
                }
            }
            // only bump the change sequence when the detection actually changed.
            boolean changed = (pad != hasGamepad) || (best != activeType)
                           || (bvid != vid) || (bpid != pid);
            // name is not compared. A rename alone updates name but does not bump changeSeq.
            hasGamepad = pad; activeType = best;
            // A null device name is stored as "".
            vid = bvid; pid = bpid; name = (bname == null) ? "" : bname;
            if (changed) {
                changeSeq++;
                Log.i("HKController", String.format("rescan vid=0x%04X pid=0x%04X name='%s' type=%d hasGamepad=%b",
                        vid, pid, name, activeType, hasGamepad));
            }
        } catch (Throwable t) { Log.e("HKController", "rescan failed", t); }
    }

    // Virtual devices are skipped; a device counts as physical if
    // isVirtual() cannot be queried.
    static boolean isVirtual(InputDevice d) {
        // A device counts as physical when isVirtual() throws, so it is still considered.
        try { return d.isVirtual(); } catch (Throwable t) { return false; }
    }

    // Classify by vendor id first, then fall back to the device name.
    static int classify(int vid, int pid, String name) {
        // Matching is case-insensitive. The first check runs before any vendor test, so a name
        // containing "odin" or "ayn" yields NINTENDO whatever the vendor id.
        String n = (name == null) ? "" : name.toLowerCase();

        // AYN / Odin devices are reported as NINTENDO.
        if (vid == 0x2020 || n.contains("odin") || n.contains("ayn")) return NINTENDO;

        // Sony
        if (vid == 0x054C) {
            // DualSense (PS5) product ids, everything else PS4
            if (pid == 0x0CE6 || pid == 0x0DF2) return PS5;
            // Every other product id under this vendor is reported as PS4.
            return PS4;
        }
        // Nintendo
        if (vid == 0x057E) return NINTENDO;
        // Microsoft, Google and Valve pads are treated as Xbox.
        if (vid == 0x045E || vid == 0x18D1 || vid == 0x28DE) return XBOX;

        // Fallback by name (covers unusual/BT-only vendor ids).
        if (n.contains("xbox")) return XBOX;
        // The checks run top to bottom. A name containing both "ps5" and "wireless controller" is
        // PS5, and one containing "xbox" is XBOX even if a later keyword also matches.
        if (n.contains("dualsense") || n.contains("ps5")) return PS5;
        if (n.contains("dualshock") || n.contains("playstation") || n.contains("wireless controller")) return PS4;
        if (n.contains("switch") || n.contains("joy-con") || n.contains("pro controller")
                || n.contains("nintendo")) return NINTENDO;

        // Any other gamepad
        return UNKNOWN;
    }
}
