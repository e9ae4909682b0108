/*
 * Serves an image catalogue from the static pictures list, in the row shape a media-store query
 * returns. query builds a MatrixCursor with exactly the requested columns; the other operations
 * change nothing. The list is static, so whatever it holds when query runs is what every caller
 * sees.
 */
package com.calnolia.zzchatroom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The device's pictures, as the media provider lists them: _id, _data, bucket, width, height. */
public class Gallery extends ContentProvider {
    public static final List<File> pictures = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        // Row ids are the list index plus one, so three pictures give ids 3, 2, 1 in that order. A
        // URI ending in "media" lists them all, and one ending in an id such as 2 yields only that
        // row. Every column other than id, path and bucket, including width and height, gets "8".
        for (int i = pictures.size() - 1; i >= 0; i--) { // newest first
            String id = String.valueOf(i + 1);
            if (!uri.getLastPathSegment().equals("media") && !uri.getLastPathSegment().equals(id)) {
                continue;
            }
            MatrixCursor.RowBuilder row = c.newRow();
            for (String col : projection) {
                row.add(col.equals(MediaStore.Images.Media._ID) ? id
                        : col.equals(MediaStore.Images.Media.DATA) ? pictures.get(i).getPath()
                        : col.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera" : "8");
            }
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
