/*
 * Answers image queries from a static list through a ContentProvider registered under the media
 * authority, so queries on MediaStore image URIs reach it. install clears the list and must run
 * before add. add stores one row and returns the content URI a picker would hand back. query
 * returns either every row or the row for one id, with only the columns asked for, in the order
 * asked.
 */
package com.telnofen.app.podosee;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The phone's MediaStore as a test plays it: the photos it was given, under the "media" authority. */
public class Gallery extends ContentProvider {
    /**
     * Each row follows the column order of query's all array: id, display name, size, date added,
     * path, MIME type.
     */
    static final List<Object[]> rows = new ArrayList<>();

    /** Registers the provider and forgets earlier photos. */
    static void install() {
        rows.clear();
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    /** Adds a photo file with its id and the time (seconds) it was added; returns its content URI. */
    static Uri add(long id, String path, long added) {
        // The display name is the text after the last slash, or the whole path when it has none;
        // every photo reports a size of 1000.
        rows.add(new Object[] {id, path.substring(path.lastIndexOf('/') + 1), 1000L, added, path, "image/jpeg"});
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] all = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            // A URI whose last segment is media lists every row; any other last segment matches
            // only the row whose id text equals it, so a URI ending in 7 returns the photo added
            // with id 7.
            if (!uri.getLastPathSegment().equals("media") && !uri.getLastPathSegment().equals(row[0].toString())) continue;
            Object[] values = new Object[projection.length];
            // Each asked column is found by name in all, and its value is taken from the same
            // position in the row.
            for (int i = 0; i < projection.length; i++) values[i] = row[java.util.Arrays.asList(all).indexOf(projection[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    /**
     * Nothing is written: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
