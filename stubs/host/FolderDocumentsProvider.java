// Stand-in for the system's document storage (the provider behind the document pickers).
// A plain ContentProvider serving one folder of this machine under a documents authority, since
// Robolectric cannot drive a DocumentsProvider. Document ids are "primary:" + the path below the
// folder; it answers a tree's children, one document's columns, and opens a document's file.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "host.documents";
    static final String PREFIX = "primary:";
    static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    /** The folder of this machine that is served. */
    public File root;

    public static String docId(String relativePath) { return PREFIX + relativePath; }

    /** The tree URI of a folder below the served one, as a folder picker answers ("" for itself). */
    public static Uri treeUri(String relativePath) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, docId(relativePath));
    }

    public static Uri documentUri(String relativePath) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, docId(relativePath));
    }

    File file(String docId) { return new File(root, docId.substring(PREFIX.length())); }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        File f = file(id);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] kids = f.listFiles();
            if (kids == null) return c;
            Arrays.sort(kids);
            String base = id.endsWith(":") ? id : id + "/";
            for (File k : kids) addRow(c, base + k.getName(), k);
        } else if (f.exists()) {
            addRow(c, id, f);
        }
        return c;
    }

    static void addRow(MatrixCursor c, String id, File f) {
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(DocumentsContract.getDocumentId(uri));
        if (!f.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Always null in this stub, unlike a DocumentsProvider, whose getType looks up the document's
     * MIME type column.
     */
    @Override public String getType(Uri uri) { return null; }
    /**
     * These return null or 0 in this stub, whereas a DocumentsProvider throws
     * UnsupportedOperationException for insert, update and delete.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
