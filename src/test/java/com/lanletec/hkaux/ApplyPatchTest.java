/*
 * Checks the background patch applier end to end. setUp writes two random source files into a
 * served folder and their concatenation to a local file, then builds a target from pieces of that
 * data. patch() runs xdelta3 to encode the target against the concatenation. apply() passes the
 * served documents, their lengths, the patch URI and the expected size to HKPicker.applyPatch and
 * polls until the job stops. The tests then check the output, error text and progress.
 */
package com.lanletec.hkaux;

import static org.junit.Assert.*;

import android.app.Activity;

import host.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ApplyPatchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Order matters: the patch source is these files concatenated in this order, and docIds() and
     * lens follow the same order.
     */
    static final String[] SOURCES = {"a.dat", "sub/b.dat"};
    Activity act;
    File folder, source, target;
    /**
     * Byte length of each source, indexed like SOURCES: a.dat gets 300,000 and sub/b.dat 350,000,
     * so the concatenation is 650,000 bytes.
     */
    long[] lens;

    @Before
    public void setUp() throws Exception {
        act = Host.startPlayer();
        folder = tmp.newFolder("game");
        new File(folder, "sub").mkdir();
        // The fixed seed makes the sources and the target the same on every run.
        Random r = new Random(7);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        lens = new long[SOURCES.length];
        for (int i = 0; i < SOURCES.length; i++) {
            byte[] b = new byte[300_000 + i * 50_000];
            r.nextBytes(b);
            Files.write(new File(folder, SOURCES[i]).toPath(), b);
            all.write(b);
            lens[i] = b.length;
        }
        byte[] old = all.toByteArray();
        source = tmp.newFile("source");
        Files.write(source.toPath(), old);
        // the new data: pieces of both sources moved about, new bytes, and a repeat of itself
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Offsets 320,000 to 419,999 of the concatenation all fall in sub/b.dat (its own bytes
        // 20,000 to 119,999), so the applier must read from the second file.
        t.write(old, 320_000, 100_000);
        byte[] fresh = new byte[5000];
        r.nextBytes(fresh);
        t.write(fresh);
        // Offsets 10,000 to 259,999 come from a.dat and are placed after the piece of sub/b.dat,
        // so the copies run out of source order.
        t.write(old, 10_000, 250_000);
        // Repeats the first 60,000 bytes already written, which the encoder can copy from the
        // target itself; the total is 100,000 + 5,000 + 250,000 + 60,000 = 415,000 bytes.
        t.write(t.toByteArray(), 0, 60_000);
        target = tmp.newFile("target");
        Files.write(target.toPath(), t.toByteArray());
        Host.serve(folder);
    }

    /** Makes a patch with xdelta3 into the served folder, from the concatenated sources. */
    String patch(String name, String... options) throws Exception {
        // -e encodes and -f lets xdelta3 overwrite an existing output; the extra options are added
        // before -s, which names the source.
        ProcessBuilder pb = new ProcessBuilder("xdelta3", "-e", "-f");
        for (String o : options) pb.command().add(o);
        pb.command().add("-s");
        pb.command().add(source.getPath());
        pb.command().add(target.getPath());
        pb.command().add(new File(folder, name).getPath());
        // A nonzero exit, for example when xdelta3 is not installed, fails the test here rather
        // than later inside apply.
        assertEquals(0, pb.inheritIO().start().waitFor());
        return FolderDocumentsProvider.documentUri(name).toString();
    }

    String apply(String delta, String[] docIds, long[] srcLens, long expected) throws Exception {
        String out = new File(tmp.getRoot(), "out/data.obb").getPath();
        new File(out).getParentFile().mkdirs();
        // The job runs in the background and compares its result with the expected size; the test
        // below expects no output when they differ.
        HKPicker.applyPatch(act, FolderDocumentsProvider.treeUri("").toString(), docIds, srcLens, delta, out, expected);
        // Polls for up to about 60 seconds until the job is no longer running.
        Host.await(() -> !HKPicker.isApplyRunning());
        // Whatever the outcome, no out + ".part" file may be left behind.
        assertFalse(new File(out + ".part").exists());
        return out;
    }

    String[] docIds() {
        String[] ids = new String[SOURCES.length];
        for (int i = 0; i < ids.length; i++) ids[i] = FolderDocumentsProvider.docId(SOURCES[i]);
        return ids;
    }

    @Test
    public void rebuildsTheTargetFromSourcesAndPatch() throws Exception {
        assertTrue(HKPicker.hasApplier());
        String out = apply(patch("p.vcdiff", "-S", "none"), docIds(), lens, target.length());
        assertEquals("", HKPicker.getApplyError());
        // Equal digests prove a byte-for-byte rebuild; -S none keeps the patch free of secondary
        // compression.
        assertEquals(HKPicker.sha256(target.getPath()), HKPicker.sha256(out));
        // Progress ends at the count of output bytes, 415,000 here.
        assertEquals(target.length(), HKPicker.getApplyProgress());
    }

    @Test
    public void reportsWhatGoesWrong() throws Exception {
        String delta = patch("p.vcdiff", "-S", "none");
        // One byte more than the real size must make the job fail, leave no output and mention the
        // expectation in its error.
        assertFalse(new File(apply(delta, docIds(), lens, target.length() + 1)).exists());
        assertTrue(HKPicker.getApplyError().contains("expected"));

        byte[] damaged = Files.readAllBytes(new File(folder, "p.vcdiff").toPath());
        // XOR with a nonzero value always changes the byte, so the patch is corrupt in its middle;
        // any nonempty error passes.
        damaged[damaged.length / 2] ^= 0x55;
        Files.write(new File(folder, "bad.vcdiff").toPath(), damaged);
        String badDelta = FolderDocumentsProvider.documentUri("bad.vcdiff").toString();
        assertFalse(new File(apply(badDelta, docIds(), lens, target.length())).exists());
        assertNotEquals("", HKPicker.getApplyError());

        // Without -S none, xdelta3 uses its default secondary compression, which the applier must
        // refuse by name.
        assertFalse(new File(apply(patch("lzma.vcdiff"), docIds(), lens, target.length())).exists());
        assertTrue(HKPicker.getApplyError().contains("secondary compression"));

        // Entries stay null with zero lengths, so only the count should trigger the error; its
        // text quotes MAX_SOURCE_FILES + 1, so the 8193 below must change with that constant.
        String[] many = new String[HKPicker.MAX_SOURCE_FILES + 1];
        apply(delta, many, new long[many.length], target.length());
        assertTrue(HKPicker.getApplyError().startsWith("patch manifest lists 8193 source files"));
    }
}
