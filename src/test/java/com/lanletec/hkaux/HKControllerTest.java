/*
 * Checks HKController's pad detection and how it sorts pads into families. Devices reach it
 * through Host.plug and Host.unplug, which register each device with the shadow InputManager and
 * then send the listener message. The getters read the chosen pad, and getChangeSeq counts each
 * change of that choice.
 */
package com.lanletec.hkaux;

import static com.lanletec.hkaux.HKController.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HKControllerTest {

    @Test
    public void detectsAPluggedPadAndItsRemoval() {
        Activity act = Host.startPlayer();
        assertTrue(HKController.start(act));
        // start alone finds no pad; seq is read here as the base for counting changes.
        assertFalse(hasGamepad());
        int seq = getChangeSeq();

        Host.plug(act, Host.pad(5, "Xbox Wireless Controller", 0x045E, 0x0B13));
        assertTrue(hasGamepad());
        assertEquals(XBOX, getActiveType());
        assertEquals(0x045E, getVid());
        assertEquals(0x0B13, getPid());
        assertEquals("Xbox Wireless Controller", getName());
        assertEquals(seq + 1, getChangeSeq());

        // Removal resets vid to 0 and the name to the empty string rather than null, and counts as
        // a second change.
        Host.unplug(act, 5);
        assertFalse(hasGamepad());
        assertEquals(NONE, getActiveType());
        assertEquals(0, getVid());
        assertEquals("", getName());
        assertEquals(seq + 2, getChangeSeq());
    }

    @Test
    public void classifiesByVendorThenByName() {
        assertEquals(PS5, classify(0x054C, 0x0CE6, ""));
        assertEquals(PS5, classify(0x054C, 0x0DF2, null));
        // Vendor 0x054C with pid 0x09CC gives PS4 although the name says DualSense; pids 0x0CE6
        // and 0x0DF2 above give PS5.
        assertEquals(PS4, classify(0x054C, 0x09CC, "DualSense"));        // the vendor decides first
        assertEquals(NINTENDO, classify(0x057E, 0x2009, ""));
        assertEquals(XBOX, classify(0x045E, 1, ""));
        assertEquals(XBOX, classify(0x18D1, 1, ""));
        assertEquals(XBOX, classify(0x28DE, 1, ""));
        assertEquals(NINTENDO, classify(0x054C, 0x0CE6, "AYN Odin Controller")); // before any vendor
        assertEquals(NINTENDO, classify(0x2020, 1, ""));
        assertEquals(XBOX, classify(1, 1, "XBOX PS5 pad"));               // names in their order
        assertEquals(PS5, classify(1, 1, "PS5 Wireless Controller"));
        assertEquals(PS4, classify(1, 1, "Wireless Controller"));
        assertEquals(NINTENDO, classify(1, 1, "Pro Controller"));
        assertEquals(UNKNOWN, classify(1, 1, "Gamepad"));
    }

    @Test
    public void skipsVirtualPadsPrefersAKnownFamilyAndCountsChangesOnly() {
        Activity act = Host.startPlayer();
        HKController.start(act);
        // A negative id makes InputDevice.isVirtual() true, and such a pad is ignored even though
        // its vendor would classify as XBOX.
        Host.plug(act, Host.pad(-2, "Xbox Virtual", 0x045E, 1));
        assertFalse(hasGamepad());

        Host.plug(act, Host.pad(7, "Gamepad", 0x1234, 0x5678));
        assertEquals(UNKNOWN, getActiveType());
        // With an UNKNOWN pad already active, a later pad of a known family takes over.
        Host.plug(act, Host.pad(8, "Wireless Controller", 0x054C, 0x05C4));
        assertEquals(PS4, getActiveType());
        assertEquals(0x05C4, getPid());

        int seq = getChangeSeq();
        // A rescan that finds the same devices leaves the change count unchanged.
        HKController.rescan();
        assertEquals(seq, getChangeSeq());
    }
}
