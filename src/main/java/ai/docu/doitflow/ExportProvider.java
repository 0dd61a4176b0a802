/*
 * Serves, read-only, the files that chat and memory exports write directly under the cache's
 * exports folder, so that a share intent can grant another app access to one of them.
 */
package ai.docu.doitflow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ExportProvider extends ContentProvider {
    static final String AUTHORITY = "ai.docu.doitflow.exports";

    static Uri uriForFile(Context context, File file) throws IOException {
        File canonical = file.getCanonicalFile();
        if (!canonical.isFile() || !directory(context).equals(canonical.getParentFile())
                || !canonical.getName().matches("[A-Za-z0-9._-]+")) {
            throw new IOException("导出文件不在可分享目录");
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("exports").appendPath(canonical.getName()).build();
    }

    private static File directory(Context context) throws IOException {
        return new File(context.getCacheDir(), "exports").getCanonicalFile();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        try {
            String name = uri.getLastPathSegment();
            if (uri.getPathSegments().size() != 2 || !"exports".equals(uri.getPathSegments().get(0))
                    || name == null || !name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) {
                throw new FileNotFoundException("not an export");
            }
            File file = new File(directory(getContext()), name).getCanonicalFile();
            if (!file.isFile() || !directory(getContext()).equals(file.getParentFile())) {
                throw new FileNotFoundException("not an export");
            }
            return file;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException("not an export");
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        return name == null ? null : name.endsWith(".json") ? "application/json"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        try {
            file = resolve(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
