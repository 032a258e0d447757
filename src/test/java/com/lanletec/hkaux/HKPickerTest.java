/*
 * Checks HKPicker's document helpers against FolderDocumentsProvider serving a temporary folder
 * that holds a.dat and Data/sub/b.dat. HKPicker starts each picker and Host.answerPicker answers
 * it; the chosen URI and document id are then read back from a text file in the record folder. The
 * other tests cover the tree index, raw file descriptors, the background install copy, the
 * data-set GUID read from the APK assets or a zip, SHA-256 hashing, and the restart.
 */
package com.lanletec.hkaux;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import host.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HKPickerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Activity act;
    File folder, record;

    @Before
    public void setUp() throws Exception {
        act = Host.startPlayer();
        folder = tmp.newFolder("game");
        record = tmp.newFolder("record");
        // "first file" is 10 bytes in UTF-8, the size that indexTree and uriSize must report.
        Files.write(new File(folder, "a.dat").toPath(), "first file".getBytes(StandardCharsets.UTF_8));
        new File(folder, "Data/sub").mkdirs();
        Files.write(new File(folder, "Data/sub/b.dat").toPath(), new byte[3000]);
        Host.serve(folder);
    }

    @Test
    public void picksAFolderOrCancels() throws Exception {
        HKPicker.pick(act, record.getPath());
        Uri tree = FolderDocumentsProvider.treeUri("");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, Host.answerPicker(act, tree).getAction());
        // The record holds the URI line, then the document id line, each ending in a newline; the
        // served folder's own id is "primary:".
        assertEquals(tree + "\nprimary:\n", Host.read(new File(record, "hk_gog_folder.txt")));

        HKPicker.pick(act, record.getPath());
        Host.answerPicker(act, null);
        // Cancelling rewrites the record with two empty lines instead of keeping the earlier
        // answer.
        assertEquals("\n\n", Host.read(new File(record, "hk_gog_folder.txt")));
    }

    @Test
    public void picksOneFile() throws Exception {
        HKPicker.pickFile(act, record.getPath());
        Uri doc = FolderDocumentsProvider.documentUri("a.dat");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Host.answerPicker(act, doc).getAction());
        assertEquals(doc + "\nprimary:a.dat\n", Host.read(new File(record, "hk_pick_file.txt")));
    }

    @Test
    public void indexesEveryFileOfAPickedFolder() {
        // One tab-separated line per file (path relative to the tree, size, document id); the
        // folders Data and Data/sub get no line of their own, and the order follows the provider's
        // sorted listing.
        assertEquals("a.dat\t10\tprimary:a.dat\nData/sub/b.dat\t3000\tprimary:Data/sub/b.dat\n",
                HKPicker.indexTree(act, FolderDocumentsProvider.treeUri("").toString()));
    }

    @Test
    public void opensPickedDocumentsAsRawDescriptors() throws Exception {
        String tree = FolderDocumentsProvider.treeUri("").toString();
        int fd = HKPicker.openDocFd(act, tree, "primary:Data/sub/b.dat");
        assertTrue(fd >= 0);
        // /proc/self/fd exists only on Linux, so this check needs a Linux host; the entry
        // disappears once closeFd closes the descriptor.
        File proc = new File("/proc/self/fd/" + fd);
        assertEquals(3000, Files.readAllBytes(proc.toPath()).length);
        HKPicker.closeFd(fd);
        assertFalse(proc.exists());

        Uri doc = FolderDocumentsProvider.documentUri("a.dat");
        fd = HKPicker.openUriFd(act, doc.toString());
        assertEquals("first file", Host.read(new File("/proc/self/fd/" + fd)));
        HKPicker.closeFd(fd);

        assertEquals(10, HKPicker.uriSize(act, doc.toString()));
        // A missing document gives -1 from both uriSize and openDocFd rather than an exception.
        assertEquals(-1, HKPicker.uriSize(act, FolderDocumentsProvider.documentUri("none").toString()));
        assertEquals(-1, HKPicker.openDocFd(act, tree, "primary:none"));
    }

    @Test
    public void installsAPickedFileOrReportsWhyNot() throws Exception {
        File dest = new File(record, "new/dir/b.dat");
        HKPicker.installFile(act, FolderDocumentsProvider.documentUri("Data/sub/b.dat").toString(), dest.getPath());
        // installFile copies in the background, so getCopyDone and getCopyTotal are read only
        // after isCopyFinished.
        Host.await(HKPicker::isCopyFinished);
        assertEquals("", HKPicker.getCopyError());
        assertEquals(3000, HKPicker.getCopyDone());
        assertEquals(3000, HKPicker.getCopyTotal());
        assertArrayEquals(new byte[3000], Files.readAllBytes(dest.toPath()));
        // Success creates the missing folders new/dir, writes the destination and leaves no .part
        // file.
        assertFalse(new File(dest.getPath() + ".part").exists());

        File none = new File(record, "none.dat");
        HKPicker.installFile(act, FolderDocumentsProvider.documentUri("none").toString(), none.getPath());
        Host.await(HKPicker::isCopyFinished);
        assertNotEquals("", HKPicker.getCopyError());
        // A failed copy leaves neither the destination nor its .part file, and sets a nonempty
        // error.
        assertFalse(none.exists());
        assertFalse(new File(none.getPath() + ".part").exists());
    }

    @Test
    public void readsTheDataSetGuid() throws Exception {
        // Must match the asset file that the build packs, with its line end trimmed.
        assertEquals(Host.read(new File("src/main/assets/unity_obb_guid")).trim(), HKPicker.apkObbGuid(act));

        // The entry may sit at the zip's root or under assets/, its trailing newline is dropped,
        // and a zip without the entry gives "".
        assertEquals("0123", HKPicker.obbGuid(zip("unity_obb_guid", "0123\n")));
        assertEquals("4567", HKPicker.obbGuid(zip("assets/unity_obb_guid", "4567")));
        assertEquals("", HKPicker.obbGuid(zip("other", "89ab")));
    }

    String zip(String entry, String content) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f.getPath();
    }

    @Test
    public void hashesAFile() throws Exception {
        // The known SHA-256 digest of the three bytes abc, in lowercase hex; a path that cannot be
        // read gives "".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HKPicker.sha256(file("abc")));
        assertEquals("", HKPicker.sha256(new File(folder, "none").getPath()));
    }

    String file(String content) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void restartsThroughTheLauncherAndExits() {
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into a SecurityException that carries the exit status, and allows
        // every other permission so the old manager can be set back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            HKPicker.restartApp(act);
            // Reaching this line means restartApp returned without calling System.exit.
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Robolectric records the restart intent even though the exit was intercepted; it must
        // open UnityPlayerActivity in the expected package, in a fresh task.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("brisavel.dualsouls", i.getComponent().getPackageName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, i.getFlags() & flags);
    }
}
