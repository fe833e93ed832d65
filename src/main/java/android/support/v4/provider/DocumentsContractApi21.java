/*
 * Thin static wrappers over DocumentsContract for a document Uri inside a granted tree: create a
 * file or directory, list the children, rename and delete. Each call uses the Context only for its
 * ContentResolver. Every exception becomes a plain failure value (null, false or a shorter array),
 * so callers never see a throw. The class holds no state and cannot be instantiated.
 */
package android.support.v4.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;

/**
 * TreeDocumentFile 的目录树操作(新建、列出、改名、删除),直接调用 DocumentsContract
 */
@RequiresApi(21)
class DocumentsContractApi21 {

    private DocumentsContractApi21() {
    }

    // 新建文件,失败返回 null
    static Uri createFile(Context context, Uri self, String mimeType, String displayName) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), self, mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    // 新建目录
    static Uri createDirectory(Context context, Uri self, String displayName) {
        // MIME_TYPE_DIR makes the provider create a directory instead of a file; a failure still
        // arrives as null through createFile.
        return createFile(context, self, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    // 列出子文档,查询失败时返回已取得的部分
    static Uri[] listFiles(Context context, Uri self) {
        ContentResolver resolver = context.getContentResolver();
        // The children Uri is built from self's own document id, so self must be a document Uri
        // within a tree. Each child Uri below is built on the same tree, so it keeps the tree's
        // grant.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(self,
                DocumentsContract.getDocumentId(self));
        ArrayList<Uri> results = new ArrayList<Uri>();
        Cursor c = null;
        try {
            // Only the document id column is requested, so getString(0) reads that id.
            c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                    null, null, null);
            while (c != null && c.moveToNext()) {
                results.add(DocumentsContract.buildDocumentUriUsingTree(self, c.getString(0)));
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A query that fails part way keeps the children already read; one that fails at once
        // gives an empty array.
        return results.toArray(new Uri[results.size()]);
    }

    // 改名,返回新的 Uri,失败返回 null
    static Uri renameTo(Context context, Uri self, String displayName) {
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), self, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    // 删除,失败返回 false
    static boolean delete(Context context, Uri self) {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), self);
        } catch (Exception e) {
            return false;
        }
    }
}
