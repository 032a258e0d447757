/*
 * Drives HKController, HKAux and HKPicker in the order the engine would, from one player activity,
 * and prints each result as "call = value". The provider is rooted at "/", so uri() turns any
 * absolute path on this machine into a tree or document URI. Inputs come from system properties:
 * hk.folder and hk.file are required, hk.pad and hk.out have defaults, and the patch step runs
 * only when hk.delta is set, together with hk.sources and hk.size. The index printed in step 3 is
 * reused in step 4 to find each patch source's size and document id.
 */
package com.lanletec.hkaux;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;

import host.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: does the engine's part around the helpers, calling them as its scripts do from the
 * player activity, and prints each call's result on a line of its own. The README's start command
 * runs it; the plain test command leaves it out. The storage stand-in serves this whole machine, so
 * that any folder and file can be picked.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    static void show(String call, Object result) { System.out.println(call + " = " + result); }

    static String uri(File f, boolean tree) {
        // Drops the leading slash so the document id is "primary:" plus a path relative to the
        // served root "/"; /home/u/game gives primary:home/u/game.
        String path = f.getAbsolutePath().substring(1);
        return (tree ? FolderDocumentsProvider.treeUri(path) : FolderDocumentsProvider.documentUri(path)).toString();
    }

    @Test
    public void run() throws Exception {
        // If hk.folder or hk.file is unset, new File(null) throws NullPointerException; canonical
        // paths resolve ".", ".." and links before the ids are built.
        File folder = new File(System.getProperty("hk.folder")).getCanonicalFile();
        File file = new File(System.getProperty("hk.file")).getCanonicalFile();
        // Defaults to target/hk-record under the working directory, and is created if absent.
        File record = new File(System.getProperty("hk.out", "target/hk-record")).getCanonicalFile();
        record.mkdirs();
        Activity act = Host.startPlayer();
        Host.serve(new File("/"));
        String tree = uri(folder, true), doc = uri(file, false);

        // 1. the controller
        String[] pad = System.getProperty("hk.pad", "Xbox Wireless Controller:045E:0B13").split(":");
        show("HKController.start", HKController.start(act));
        // hk.pad has the form name:vid:pid with hexadecimal ids; a colon inside the name would
        // shift the parts. The default parses to 0x045E and 0x0B13.
        Host.plug(act, Host.pad(1, pad[0], Integer.parseInt(pad[1], 16), Integer.parseInt(pad[2], 16)));
        // Printed once while the pad is plugged in and once after it is removed.
        showController();
        Host.unplug(act, 1);
        showController();

        // 2. the second display, its surface and touches
        show("HKAux.hasSecondary", HKAux.hasSecondary(act));
        // Uses the same dp qualifiers as HKAuxTest, so touch fractions come from a 1080 × 720
        // view.
        ShadowDisplayManager.addDisplay("w1080dp-h720dp");
        show("HKAux.hasSecondary", HKAux.hasSecondary(act));
        show("HKAux.start", HKAux.start(act, true));
        Host.idle();
        Host.runSurfaceCallbacks();
        // A centred 80 ms tap, quicker than HKAuxTest's clean 100 ms one, so both the touch and
        // the clean-tap values should print 0.5, 0.5.
        Host.touch(MotionEvent.ACTION_DOWN, 0, 0, 540, 360);
        Host.touch(MotionEvent.ACTION_UP, 0, 80, 540, 360);
        showTouch();
        Host.touch(MotionEvent.ACTION_DOWN, 0, 0, 270, 180);
        // Two fingers at a quarter and three quarters of the width and height; showTouch then
        // reports a count of 2, T0 at 0.25 and T1 at 0.75, and the gesture stays open.
        Host.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 20, 270, 180, 810, 540);
        showTouch();
        HKAux.setShown(false);
        Host.idle();
        // HKAux.pres is read directly, which works only because start created it above.
        show("HKAux.setShown(false): isShowing", HKAux.pres.isShowing());
        HKAux.setShown(true);
        Host.idle();
        show("HKAux.setShown(true): isShowing", HKAux.pres.isShowing());

        // 3. pickers, index, copy, guids
        HKPicker.pick(act, record.getPath());
        Host.answerPicker(act, Uri.parse(tree));
        show("HKPicker.pick: hk_gog_folder.txt", Host.read(new File(record, "hk_gog_folder.txt")));
        // The index string is kept for step 4.
        String index = HKPicker.indexTree(act, tree);
        show("HKPicker.indexTree", "\n" + index);
        HKPicker.pickFile(act, record.getPath());
        Host.answerPicker(act, Uri.parse(doc));
        show("HKPicker.pickFile: hk_pick_file.txt", Host.read(new File(record, "hk_pick_file.txt")));
        show("HKPicker.uriSize", HKPicker.uriSize(act, doc));
        // Copies into record/installed under the picked file's name; the copy's hash and GUID are
        // printed next.
        File copy = new File(record, "installed/" + file.getName());
        HKPicker.installFile(act, doc, copy.getPath());
        Host.await(HKPicker::isCopyFinished);
        show("HKPicker.getCopyDone", HKPicker.getCopyDone());
        show("HKPicker.getCopyTotal", HKPicker.getCopyTotal());
        show("HKPicker.getCopyError", HKPicker.getCopyError());
        show("HKPicker.sha256(copy)", HKPicker.sha256(copy.getPath()));
        // obbGuid gives "" for a zip that lacks the GUID entry.
        show("HKPicker.obbGuid(copy)", HKPicker.obbGuid(copy.getPath()));
        show("HKPicker.apkObbGuid", HKPicker.apkObbGuid(act));

        // 4. rebuilding data from a patch
        if (System.getProperty("hk.delta") == null) return;
        // Maps each indexed path to its path, size and document id; lines that do not split into
        // three parts are skipped.
        Map<String, String[]> byPath = new HashMap<>();
        for (String line : index.split("\n")) {
            String[] entry = line.split("\t");   // path, size, docid
            if (entry.length == 3) byPath.put(entry[0], entry);
        }
        // hk.sources lists paths relative to hk.folder, separated by commas, in the order the
        // patch source was concatenated; a name missing from the index leaves entry null and
        // throws.
        String[] names = System.getProperty("hk.sources").split(",");
        String[] docIds = new String[names.length];
        long[] lens = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] entry = byPath.get(names[i]);
            lens[i] = Long.parseLong(entry[1]);
            docIds[i] = entry[2];
        }
        File out = new File(record, "patched.obb");
        // hk.size is the expected output size in bytes, as a decimal long.
        HKPicker.applyPatch(act, tree, docIds, lens,
                uri(new File(System.getProperty("hk.delta")).getCanonicalFile(), false),
                out.getPath(), Long.parseLong(System.getProperty("hk.size")));
        // Prints progress every 100 ms while the job runs, then once more with the final count and
        // error.
        while (HKPicker.isApplyRunning()) {
            show("HKPicker.getApplyProgress", HKPicker.getApplyProgress());
            Thread.sleep(100);
        }
        show("HKPicker.getApplyProgress", HKPicker.getApplyProgress());
        show("HKPicker.getApplyError", HKPicker.getApplyError());
        show("HKPicker.sha256(output)", HKPicker.sha256(out.getPath()));
        show("HKPicker.obbGuid(output)", HKPicker.obbGuid(out.getPath()));
    }

    static void showController() {
        show("HKController.getActiveType", HKController.getActiveType());
        show("HKController.hasGamepad", HKController.hasGamepad());
        // Vendor and product ids print as four uppercase hex digits, which gives 0x0000 after
        // removal.
        show("HKController.getVid", String.format("0x%04X", HKController.getVid()));
        show("HKController.getPid", String.format("0x%04X", HKController.getPid()));
        show("HKController.getName", HKController.getName());
        show("HKController.getChangeSeq", HKController.getChangeSeq());
    }

    static void showTouch() {
        show("HKAux.getTouchX", HKAux.getTouchX());
        show("HKAux.getTouchY", HKAux.getTouchY());
        show("HKAux.getTapSeq", HKAux.getTapSeq());
        show("HKAux.getTouchCount", HKAux.getTouchCount());
        show("HKAux.getT0X", HKAux.getT0X());
        show("HKAux.getT0Y", HKAux.getT0Y());
        show("HKAux.getT1X", HKAux.getT1X());
        show("HKAux.getT1Y", HKAux.getT1Y());
        show("HKAux.getCleanTapSeq", HKAux.getCleanTapSeq());
        show("HKAux.getCleanTapX", HKAux.getCleanTapX());
        show("HKAux.getCleanTapY", HKAux.getCleanTapY());
    }
}
