/*
 * Runs under Robolectric and checks that DocumentFile.fromTreeUri works end to end against a
 * document tree. FolderProvider is a content provider over a folder in the cache directory that
 * answers the DocumentsContract query and call requests. setUp points the provider at the folder,
 * creates "root", and registers the provider under AUTH, in that order, so tree URIs with this
 * authority reach it. The test creates a folder and a file and writes the file directly on disk.
 * It then checks metadata, rename, listing, a duplicate create, delete and rename after delete.
 * Each step goes through the provider.
 */
package android.support.v4.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the project's TreeDocumentFile (through DocumentFile.fromTreeUri) over a document tree. */
@RunWith(RobolectricTestRunner.class)
public class TreeDocumentFileTest {
    static final String AUTH = "cn.lanroren.test.documents";

    /**
     * A document tree over the folder parent/root, speaking DocumentsContract's query and call
     * protocol: document id = path below parent ("root/...").
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. setUp must assign it
         * before any URI is resolved.
         */
        static File parent;

        static File file(Uri uri) {
            // A document id is a path under parent. For example, id "root/reports/a.txt" becomes
            // parent/root/reports/a.txt.
            return new File(parent, DocumentsContract.getDocumentId(uri));
        }

        static Uri uri(Uri tree, File f) {
            // The reverse of file: it removes parent's path and the separator after it. For
            // example, parent/root/reports gives id "root/reports", built as a document URI under
            // the given tree.
            return DocumentsContract.buildDocumentUriUsingTree(tree, f.getPath().substring(parent.getPath().length() + 1));
        }

        static void row(MatrixCursor c, Uri tree, File f) {
            // Only the requested columns are filled. Directories advertise create support and the
            // directory MIME type. Files are text/plain with write support and no virtual flag,
            // which is what the canWrite and isVirtual assertions rely on.
            boolean dir = f.isDirectory();
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri(tree, f)))
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "text/plain")
                    .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                    .add(Document.COLUMN_SIZE, f.length())
                    .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            File f = file(uri);
            // Child listings end in "/children" and are sorted by path, so the listing order is
            // fixed. Any other URI returns one row, or an empty cursor when the file is missing,
            // which DocumentFile reads as not existing.
            if (uri.getPath().endsWith("/children")) {
                File[] children = f.listFiles();
                Arrays.sort(children);
                for (File child : children) row(c, uri, child);
            } else if (f.exists()) {
                row(c, uri, f);
            }
            return c;
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            File f = file(uri);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            // A create makes a child of the target folder, and a rename makes a sibling in the
            // same folder. Delete carries no display name, and "" + name turns that null into
            // "null" so the File constructor does not receive null.
            File to = method.equals("android:createDocument") ? new File(f, name) : new File(f.getParentFile(), "" + name);
            boolean done;
            try {
                if (method.equals("android:createDocument")) {
                    // mkdir and createNewFile return false when the name already exists. The
                    // failure then makes the create call return null, which the duplicate-name
                    // assertion expects.
                    done = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? to.mkdir() : to.createNewFile();
                } else if (method.equals("android:renameDocument")) {
                    done = f.renameTo(to);
                } else {
                    done = method.equals("android:deleteDocument") && f.delete();
                }
            } catch (IOException e) {
                done = false;
            }
            // Any failed operation, such as renaming a deleted file, throws. The caller then
            // reports false or null instead of a result.
            if (!done) throw new IllegalStateException(method + " failed: " + f);
            Bundle out = new Bundle();
            // The returned URI points at the new or renamed document, and the DocumentFile keeps
            // it after a rename.
            out.putParcelable("uri", uri(uri, to));
            return out;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The tree lives under the app's cache directory. The provider resolves every document id
        // relative to this folder.
        FolderProvider.parent = new File(context.getCacheDir(), "tree");
        new File(FolderProvider.parent, "root").mkdirs();
        Robolectric.setupContentProvider(FolderProvider.class, AUTH);
    }

    @Test
    public void createListRenameDelete() throws IOException {
        DocumentFile root = DocumentFile.fromTreeUri(context, DocumentsContract.buildTreeDocumentUri(AUTH, "root"));
        // A tree URI must give the tree-backed implementation. Every later call goes through
        // FolderProvider.
        assertEquals(TreeDocumentFile.class, root.getClass());
        assertTrue(root.isDirectory() && root.exists());

        DocumentFile dir = root.createDirectory("reports");
        DocumentFile file = dir.createFile("text/plain", "a.txt");
        // The id shows the file was created inside the new folder, not at the root.
        assertEquals("root/reports/a.txt", DocumentsContract.getDocumentId(file.getUri()));
        // The bytes are written straight to the backing file, so the size of 5 below can only come
        // from the provider's query.
        try (OutputStream out = new FileOutputStream(FolderProvider.file(file.getUri()))) {
            out.write("hello".getBytes());
        }
        assertTrue(file.isFile() && file.canRead() && file.canWrite());
        assertFalse(file.isVirtual());
        assertEquals("a.txt", file.getName());
        assertEquals("text/plain", file.getType());
        assertEquals(5, file.length());
        assertTrue(file.lastModified() > 0);
        assertEquals(dir, file.getParentFile());

        // After the rename, getName must return the new name, because the file object now uses the
        // URI from the provider's response.
        assertTrue(file.renameTo("b.txt"));
        assertEquals("b.txt", file.getName());
        assertArrayEquals(new String[]{"b.txt"}, names(dir.listFiles()));
        assertArrayEquals(new String[]{"reports"}, names(root.listFiles()));

        // an existing name can't be created again
        assertNull(root.createDirectory("reports"));

        assertTrue(file.delete());
        assertFalse(file.exists());
        assertFalse(file.renameTo("c.txt")); // a missing document can't be renamed
        assertEquals(0, dir.listFiles().length);
    }

    /**
     * Keeps the listing order, which the provider sorted, so the array comparison is stable.
     */
    static String[] names(DocumentFile[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        return names;
    }
}
