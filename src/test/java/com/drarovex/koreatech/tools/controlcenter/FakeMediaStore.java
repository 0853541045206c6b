/*
 * Stands in for the media content provider: each insert makes a temporary file and keeps a copy of
 * the values, and the id in the returned URI indexes both rows and files, which openFile and
 * update use to find them. Queries, types and deletes do nothing. Tests read rows and files to see
 * what the app saved.
 */
package com.drarovex.koreatech.tools.controlcenter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The "media" provider of the phone, enough for an app to insert an item and write its file. */
public class FakeMediaStore extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<>();
    public final List<File> files = new ArrayList<>();

    public static FakeMediaStore install() {
        // Registered under the authority "media", the one MediaStore URIs carry.
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            // The file is made before the row is added, so a failed creation adds neither and both
            // lists stay the same length.
            files.add(Files.createTempFile("media", ".bin").toFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A copy, so later changes to the caller's values do not reach the stored row.
        rows.add(new ContentValues(values));
        // The first insert gets id 0, the second id 1, always equal to the index in rows and
        // files.
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // parseMode turns a mode such as "w" or "rw" into open flags; an id never returned by
            // insert throws IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merges the new values into the stored row and always reports one row changed.
        rows.get((int) ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
