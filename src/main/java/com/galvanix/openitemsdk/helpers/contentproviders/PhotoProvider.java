/*
 * Serves files under the app's own directories through content URIs whose path is the file's
 * absolute path, so getPhotoUri builds a URI and the provider turns it straight back into a File.
 * Every file operation first goes through getFile. getFile accepts a path only when its canonical
 * form lies inside the internal files, cache or external files directory.
 */
package com.galvanix.openitemsdk.helpers.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.galvanix.openitemsdk.OpenItemSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shares the app's own files (photos taken, downloads) with other apps, e.g. the camera that
 * writes a photo or a viewer that opens a download. A file's URI is
 * content://&lt;package&gt;.photoprovider/&lt;absolute path&gt;, so its path is the file's path.
 */
public class PhotoProvider extends ContentProvider {

    public static final String AUTHORITY_SUFFIX = ".photoprovider";

    public static String getAuthority(Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    public static Uri getPhotoUri(File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(getAuthority(OpenItemSDK.getContext()))
                .path(file.getAbsolutePath())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        File file = new File(uri.getPath());
        try {
            // The prefix check compares canonical paths, in which ".." segments and symbolic links
            // are already resolved.
            String path = file.getCanonicalPath();
            Context context = getContext();
            // getExternalFilesDir returns null when external storage is not available, hence the
            // null check below.
            File[] roots = {context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null)};
            for (File root : roots) {
                // The appended separator keeps a sibling such as files2 from matching files, and
                // it means the root directory itself is never accepted.
                if (root != null && path.startsWith(root.getCanonicalPath() + File.separator))
                    return file;
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        throw new FileNotFoundException("Not an app file: " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFile(uri);
        // parseMode turns strings such as "r", "w" or "rw" into open flags, and "w" creates or
        // truncates the file.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Projection and selection are ignored. The single row holds the name and size, and length
        // is 0 for a file that does not exist yet.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        // A missing or unknown extension falls back to a generic binary type. "photo.JPG" is
        // lower-cased to jpg and maps to image/jpeg.
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // Counts 1 only when the file was actually removed; a rejected URI counts 0.
            return getFile(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
