package com.lanletec.hkaux;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers around Android's document pickers and picked content:
 *   - picking a FOLDER (tree URI) or a single FILE, launched from a headless
 *     retained Fragment added to the calling activity; the result is written
 *     to a plain file under the given directory;
 *   - walking a picked tree to index its files (display path -> docid);
 *   - opening picked documents as raw fds, copying a picked file to a path,
 *     hashing files and applying a patch through the native applier.
 */
public class HKPicker extends Fragment {

    static final int MAX_SOURCE_FILES = 8192;
    static final int REQ = 0xC0DE;
    static String outPath;

    // false = ACTION_OPEN_DOCUMENT_TREE + a folder; true = ACTION_OPEN_DOCUMENT
    // + an arbitrary single file. Set in launch() before the fragment is added.
    static boolean pickFileMode = false;

    // Output of a pick: line1 = picked tree URI, line2 = tree document id.
    public static void pick(Activity act, String recordDir) { launch(act, recordDir, "hk_gog_folder.txt", false); }
    // Single-file pick: line1 = file URI, line2 = its document id.
    public static void pickFile(Activity act, String recordDir) { launch(act, recordDir, "hk_pick_file.txt", true); }

    static void launch(Activity act, String recordDir, String fileName, boolean fileMode) {
        outPath = new File(recordDir, fileName).getAbsolutePath();
        pickFileMode = fileMode;
        // Clear any stale result so an old file isn't taken for this pick.
        try { new File(outPath).delete(); } catch (Throwable ig) {}
        act.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    FragmentManager fm = act.getFragmentManager();
                    // The new fragment reads the static outPath and pickFileMode in onCreate, so
                    // only one pick may be in flight; a second launch overwrites both.
                    fm.beginTransaction().add(new HKPicker(), "hkpicker").commitAllowingStateLoss();
                } catch (Throwable t) { Log.e("HKPicker", "attach failed", t); }
            }
        });
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A retained fragment is not recreated on a configuration change, so onCreate, and with it
        // the picker, does not run a second time.
        setRetainInstance(true);
        try {
            Intent i;
            if (pickFileMode) {
                // Single arbitrary file.
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
            } else {
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(i, REQ);
        } catch (Throwable t) {
            Log.e("HKPicker", "launch failed", t);
            // Two empty lines, the same output a cancelled pick produces.
            writeResult("", "");           // empty result reads as a cancelled pick
            finishSelf();
        }
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        // Only this fragment's own request code is handled; any other result goes to the default
        // handling.
        if (req != REQ) { super.onActivityResult(req, res, data); return; }
        String treeUri = "", docId = "";
        try {
            if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                treeUri = uri.toString();
                try {
                    // A persisted grant keeps the URI readable after the process restarts. Failure
                    // is ignored and the URI is still reported.
                    getActivity().getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable ig) {}
                try {
                    // Document id to hand back: tree-level for a folder, the
                    // file's own doc id for a single-file pick.
                    String d = pickFileMode ? DocumentsContract.getDocumentId(uri)
                                            : DocumentsContract.getTreeDocumentId(uri);
                    if (d != null) docId = d;
                } catch (Throwable ig) {}
                Log.i("HKPicker", "picked uri=" + treeUri + " docId=" + docId);
            } else {
                Log.i("HKPicker", "cancelled res=" + res);
            }
        } catch (Throwable t) { Log.e("HKPicker", "result err", t); }
        // A result is written on every path, including cancel and errors, so a caller waiting for
        // the file always gets one.
        writeResult(treeUri, docId);
        finishSelf();
    }

    void writeResult(String treeUri, String docId) {
        final File out = new File(outPath);
        FileWriter w = null;
        File tmp = new File(outPath + ".wtmp");
        try {
            w = new FileWriter(tmp);
            // line1 treeUri, line2 docId; written to a temp file, then renamed.
            w.write(treeUri + "\n" + docId + "\n");
            w.close();
            w = null;
            // The result file was deleted in launch(), so when this rename fails no result file
            // appears and the temp file is left behind.
            if (!tmp.renameTo(out)) Log.e("HKPicker", "result rename failed");
        } catch (Throwable t) {
            Log.e("HKPicker", "write failed", t);
        } finally {
            if (w != null) try { w.close(); } catch (Throwable ig) {}
        }
    }

    void finishSelf() {
        try {
            getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Throwable ig) {}
    }

    // ---- folder indexing: walk the picked tree, list files by display path ----

    public static String indexTree(Activity act, String treeUriStr) {
        StringBuilder sb = new StringBuilder(256 * 1024);
        try {
            Uri treeUri = Uri.parse(treeUriStr);
            String rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
            walk(act.getContentResolver(), treeUri, rootDocId, "", sb, 0);
        } catch (Throwable t) { Log.e("HKPicker", "indexTree failed", t); return ""; }
        return sb.toString();
    }

    static void walk(ContentResolver cr, Uri treeUri, String parentDocId, String path,
                     StringBuilder sb, int depth) {
        // Listing stops below depth 12: entries up to 13 path segments below the root are indexed,
        // and deeper ones are skipped silently.
        if (depth > 12) return;
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        Cursor c = null;
        try {
            c = cr.query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
            if (c == null) return;
            ArrayList<String[]> dirs = new ArrayList<>();
            while (c.moveToNext()) {
                String docId = c.getString(0);
                String name  = c.getString(1);
                String mime  = c.getString(2);
                // A provider may leave the size null; it is then recorded as 0.
                long   size  = c.isNull(3) ? 0 : c.getLong(3);
                boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
                // Paths are relative to the picked root, joined with '/' and without a leading
                // slash, e.g. "Data/level1".
                String childPath = path.isEmpty() ? name : (path + "/" + name);
                if (isDir) dirs.add(new String[]{docId, childPath});
                else {
                    // path \t size \t docid
                    sb.append(childPath).append('\t').append(size).append('\t').append(docId).append('\n');
                }
            }
            // The cursor is closed before recursing, so only one children cursor is open at a time
            // however deep the tree goes.
            c.close(); c = null;
            for (String[] d : dirs) walk(cr, treeUri, d[0], d[1], sb, depth + 1);
        } catch (Throwable t) {
            // A failing directory is only logged; entries already appended and other directories
            // still make up the index.
            Log.e("HKPicker", "walk failed at " + path, t);
        } finally { if (c != null) try { c.close(); } catch (Throwable ig) {} }
    }

    // ---- raw fd access: descriptors are detached, so the caller owns them ----

    public static int openDocFd(Activity act, String treeUriStr, String docId) {
        try {
            Uri treeUri = Uri.parse(treeUriStr);
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
            ParcelFileDescriptor pfd = act.getContentResolver().openFileDescriptor(docUri, "r");
            if (pfd == null) return -1;
            // After detachFd the ParcelFileDescriptor no longer closes the fd. It must be closed
            // exactly once through closeFd.
            return pfd.detachFd();   // caller owns the fd; close via closeFd()
        } catch (Throwable t) { Log.e("HKPicker", "openDocFd failed " + docId, t); return -1; }
    }

    public static void closeFd(int fd) {
        // adoptFd takes ownership back so close() releases the descriptor; errors are ignored.
        try { ParcelFileDescriptor.adoptFd(fd).close(); } catch (Throwable ig) {}
    }

    // open an arbitrary content uri read-only
    public static int openUriFd(Activity act, String uriStr) {
        try {
            ParcelFileDescriptor pfd = act.getContentResolver()
                    .openFileDescriptor(Uri.parse(uriStr), "r");
            if (pfd == null) return -1;
            return pfd.detachFd();
        } catch (Throwable t) { Log.e("HKPicker", "openUriFd failed", t); return -1; }
    }

    // byte size of a content uri from its "_size" column, or -1 when unknown
    public static long uriSize(Activity act, String uriStr) {
        Cursor c = null;
        try {
            c = act.getContentResolver().query(Uri.parse(uriStr), null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // "_size" is the standard openable-content size column; a missing or null value
                // gives -1.
                int idx = c.getColumnIndex("_size");
                if (idx >= 0 && !c.isNull(idx)) return c.getLong(idx);
            }
        } catch (Throwable ig) {
        } finally { if (c != null) try { c.close(); } catch (Throwable ig) {} }
        return -1;
    }

    // ---- copy a picked single file to a real path ----

    // bytes copied so far / total / done flag / error text of the last copy
    static volatile long copyDone = 0, copyTotal = 0;
    static volatile boolean copyFinished = false;
    static volatile String copyError = "";
    public static long getCopyDone() { return copyDone; }
    public static long getCopyTotal() { return copyTotal; }
    public static boolean isCopyFinished() { return copyFinished; }
    public static String getCopyError() { return copyError; }

    // Stream the picked file's bytes into destPath on a background thread;
    // progress is read through getCopyDone/getCopyTotal/isCopyFinished.
    // Writes to destPath+".part" and renames it so a partial copy never
    // appears at destPath.
    public static void installFile(final Activity act, final String uriStr, final String destPath) {
        // The flags are reset before the thread starts, so a caller polling right after this call
        // sees an unfinished copy.
        copyDone = 0; copyTotal = 0; copyFinished = false; copyError = "";
        new Thread(new Runnable() {
            public void run() {
                File part = new File(destPath + ".part");
                InputStream in = null; OutputStream out = null;
                try {
                    // Stays -1 when the provider does not report a size, so progress then has no
                    // total.
                    copyTotal = uriSize(act, uriStr);
                    File dp = part.getParentFile();
                    if (dp != null && !dp.exists()) dp.mkdirs();
                    in = act.getContentResolver().openInputStream(Uri.parse(uriStr));
                    if (in == null) throw new Exception("cannot open the selected file");
                    out = new FileOutputStream(part);
                    byte[] buf = new byte[1 << 20]; int n;
                    while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); copyDone += n; }
                    out.flush(); out.close(); out = null;
                    File dest = new File(destPath);
                    // If the rename fails, for example because dest already exists, dest is
                    // deleted and the rename is tried once more.
                    if (!part.renameTo(dest)) { dest.delete(); if (!part.renameTo(dest)) throw new Exception("could not move the file into place"); }
                } catch (Throwable t) {
                    copyError = String.valueOf(t.getMessage()); Log.e("HKPicker", "installFile failed", t);
                    try { part.delete(); } catch (Throwable ig) {}
                } finally {
                    if (in != null) try { in.close(); } catch (Throwable ig) {}
                    if (out != null) try { out.close(); } catch (Throwable ig) {}
                    // Set last, after copyError. Once finished is true, an empty copyError means
                    // the copy succeeded.
                    copyFinished = true;
                }
            }
        }, "hk-install").start();
    }

    // ---- unity_obb_guid lookups ----

    // The unity_obb_guid asset bundled in this APK, trimmed; "" on error.
    public static String apkObbGuid(Activity act) {
        InputStream in = null;
        try {
            in = act.getAssets().open("unity_obb_guid");
            // Only one read of at most 64 bytes is taken; anything past that is ignored.
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "";
        } catch (Throwable t) {
            Log.e("HKPicker", "apkObbGuid failed", t);
            return "";
        } finally { if (in != null) try { in.close(); } catch (Throwable ig) {} }
    }

    // The unity_obb_guid entry (at the root or under assets/) of the zip at
    // apkPath, trimmed; "" when missing or on error.
    public static String obbGuid(String apkPath) {
        ZipFile zf = null; InputStream in = null;
        try {
            zf = new ZipFile(apkPath);
            ZipEntry e = zf.getEntry("unity_obb_guid");
            // The zip root is checked first, then assets/.
            if (e == null) e = zf.getEntry("assets/unity_obb_guid");
            if (e == null) return "";
            in = zf.getInputStream(e);
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "";
        } catch (Throwable t) {
            Log.e("HKPicker", "obbGuid failed", t); return "";
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ig) {}
            if (zf != null) try { zf.close(); } catch (Throwable ig) {}
        }
    }

    // Lowercase hex SHA-256 of the file at path; "" on error.
    public static String sha256(String path) {
        FileInputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(path);
            byte[] buf = new byte[1 << 20]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(64);
            for (byte x : digest) {
                // The mask drops the sign extension of negative bytes: 0xAB is -85, -85 >> 4 is
                // -6, and -6 & 0xf is 10, so the output is "a" then "b".
                sb.append(Character.forDigit(x >> 4 & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            Log.e("HKPicker", "sha256 failed", t); return "";
        } finally { if (in != null) try { in.close(); } catch (Throwable ig) {} }
    }

    // ---- patch-apply through the native libhkxd applier ----
    // Progress and errors are exposed through static getters.
    static boolean xdLoaded = false;
    static volatile boolean applyRunning = false;
    static volatile String applyError = "";
    static {
        // Loaded once at class initialisation. If it fails, xdLoaded stays false and every native
        // call throws UnsatisfiedLinkError.
        try { System.loadLibrary("hkxd"); xdLoaded = true; } catch (Throwable t) { xdLoaded = false; }
    }
    static native long nativeProgress();           // bytes emitted so far
    static native boolean nativeFinished();        // worker done
    static native String nativeError();            // "" ok, else error text
    // raises the process open-file limit; returns the resulting limit
    static native int nativeRaiseFdLimit(int wanted);
    static native int nativeApply(int[] srcFds, long[] srcLens, int deltaFd,
                                  String targetPath, long expectedOut);

    public static boolean hasApplier() { return xdLoaded; }
    public static boolean isApplyRunning() { return applyRunning; }
    public static String getApplyError() { return applyError; }
    public static long getApplyProgress() {
        // Returns 0 when the native library is absent.
        try { return nativeProgress(); } catch (Throwable t) { return 0; }
    }

    // Apply a patch onto files of a picked tree, in a background thread.
    // srcDocIds[i] is the document id of an old file inside treeUriStr;
    // srcLens[i] its size. The delta is read from deltaUri and the result is
    // written to outPath. Progress via getApplyProgress/isApplyRunning.
    public static void applyPatch(final Activity act, final String treeUriStr,
            final String[] srcDocIds, final long[] srcLens, final String deltaUri,
            final String outPath, final long expectedOut) {
        // Set before the thread starts, so isApplyRunning() is true as soon as this call returns.
        applyError = "";
        applyRunning = true;
        new Thread(new Runnable() { public void run() {
            int[] fds = null;
            int deltaFd = -1;
            try {
                if (!xdLoaded) throw new Exception("this build has no patch applier");
                // The source count is checked before any fd limit is raised or any file is opened.
                if (srcDocIds.length > MAX_SOURCE_FILES) {
                    throw new Exception("patch manifest lists " + srcDocIds.length
                            + " source files (max " + MAX_SOURCE_FILES + ")");
                }
                // Every source file stays open during the apply, so the fd
                // limit must leave room for all of them plus some headroom.
                int fdLimit = -1;
                // Without the native library this throws and fdLimit stays -1, which disables the
                // check below.
                try { fdLimit = nativeRaiseFdLimit(srcDocIds.length); } catch (Throwable ig) {}
                Log.i("HKPicker", "opening " + srcDocIds.length + " source files, fd limit " + fdLimit);
                // A limit of -1 or 0 means the raise call failed or reported nothing, so the check
                // is skipped and opening proceeds. Otherwise the limit must cover every source
                // plus 16 spare descriptors: 8192 sources need a limit of at least 8208.
                if (fdLimit > 0 && fdLimit < srcDocIds.length + 16) {
                    throw new Exception("this device only allows " + fdLimit + " open files, but the patch needs "
                            + srcDocIds.length + " \u2014 cannot rebuild the game data here");
                }
                // Slots start at -1 so the finally block closes only the descriptors that were
                // actually opened when a later open fails.
                fds = new int[srcDocIds.length]; Arrays.fill(fds, -1);
                for (int i = 0; i < srcDocIds.length; i++) {
                    fds[i] = openDocFd(act, treeUriStr, srcDocIds[i]);
                    if (fds[i] < 0) throw new Exception("cannot read '" + srcDocIds[i] + "' from your game folder");
                }
                deltaFd = openUriFd(act, deltaUri);
                if (deltaFd < 0) throw new Exception("cannot read the patch file");
                // Write to a .part, then rename so a partial output never
                // appears at outPath.
                File part = new File(outPath + ".part");
                // srcLens[i] belongs to fds[i]. A return value of 0 means success; anything else
                // is reported through nativeError().
                int rc = nativeApply(fds, srcLens, deltaFd, part.getAbsolutePath(), expectedOut);
                if (rc != 0) {
                    String e = ""; try { e = nativeError(); } catch (Throwable ig) {}
                    throw new Exception((e == null || e.isEmpty()) ? "the patch could not be applied" : e);
                }
                File dest = new File(outPath);
                if (!part.renameTo(dest)) {
                    dest.delete();
                    if (!part.renameTo(dest)) throw new Exception("could not move the finished data into place");
                }
            } catch (Throwable t) {
                applyError = String.valueOf(t.getMessage()); Log.e("HKPicker", "applyPatch failed", t);
                // Any failure, including one after the native apply, removes the partial output.
                try { new File(outPath + ".part").delete(); } catch (Throwable ig) {}
            } finally {
                // Each descriptor was detached in openDocFd/openUriFd, so nothing else closes it;
                // it is closed exactly once here, on success or failure.
                if (fds != null) for (int fd : fds) if (fd >= 0) closeFd(fd);
                if (deltaFd >= 0) closeFd(deltaFd);
                applyRunning = false;
            }
        }}, "hk-apply").start();
    }

    // ---- restart self ----
    // Relaunch the launcher activity in a fresh task, then exit this process.
    public static void restartApp(Activity act) {
        try {
            Intent li = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());
            if (li != null) {
                // CLEAR_TASK with NEW_TASK starts the launcher activity in a fresh task in place
                // of the existing one.
                li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act.startActivity(li);
            }
        } catch (Throwable t) { Log.e("HKPicker", "restart failed", t); }
        // Gives the start request a moment to be dispatched before the process exits.
        try { Thread.sleep(120); } catch (Throwable ig) {}
        Runtime.getRuntime().exit(0);
    }
}
