/*
 * Hands the downloaded update APK to the system installer through a content URI. It serves one
 * file only, AppUpdate.downloadedFile, read-only; every other URI finds nothing.
 */
package com.velnovio.browser;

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

/** Declared in the manifest with this authority, not exported, granting URI permissions. */
public class ApkFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnovio.browser.apkprovider";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    public static Uri getUri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    /** The downloaded APK when the URI names it, else null. */
    private File fileFor(Uri uri) {
        File apk = AppUpdate.downloadedFile(getContext());
        return apk.getName().equals(uri.getLastPathSegment()) && apk.exists() ? apk : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File apk = fileFor(uri);
        if (apk == null || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return fileFor(uri) == null ? null : APK_TYPE;
    }

    /** Name and size, the columns an installer asks a content URI for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File apk = fileFor(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (apk != null) cursor.addRow(new Object[] {apk.getName(), apk.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
