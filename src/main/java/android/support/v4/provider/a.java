package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;

/**
 * TreeDocumentFile 的单文档查询,交给支持库自带的 DocumentsContractApi19
 */
@RequiresApi(19)
class a {

    private a() {
    }

    static boolean b(Context context, Uri self) {
        return DocumentsContractApi19.isVirtual(context, self);
    }

    static String c(Context context, Uri self) {
        return DocumentsContractApi19.getName(context, self);
    }

    static String d(Context context, Uri self) {
        return DocumentsContractApi19.getType(context, self);
    }

    static boolean f(Context context, Uri self) {
        return DocumentsContractApi19.isDirectory(context, self);
    }

    static boolean g(Context context, Uri self) {
        return DocumentsContractApi19.isFile(context, self);
    }

    static long h(Context context, Uri self) {
        return DocumentsContractApi19.lastModified(context, self);
    }

    static long i(Context context, Uri self) {
        return DocumentsContractApi19.length(context, self);
    }

    static boolean j(Context context, Uri self) {
        return DocumentsContractApi19.canRead(context, self);
    }

    static boolean k(Context context, Uri self) {
        return DocumentsContractApi19.canWrite(context, self);
    }

    static boolean l(Context context, Uri self) {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), self);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean m(Context context, Uri self) {
        return DocumentsContractApi19.exists(context, self);
    }
}
