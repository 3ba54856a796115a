package com.share.anyshare.it.shadows;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the phone's media store (the system MediaProvider, authority "media"), which
 * Robolectric does not have. Like the system's scanner it indexes the files that lie in shared
 * storage (Android/data and Android/obb left out): path, name, size, MIME type from the
 * extension, modification time, media type, and for audio the title (the name without extension)
 * and artist ("<unknown>" when untagged). Each query indexes afresh and runs the caller's
 * projection, selection, arguments and sort order over content://media/external/file or the
 * images, video and audio tables. Register it as the host would:
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, date_modified INTEGER, media_type INTEGER,"
            + " title TEXT, artist TEXT";

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // content://media/external/file, or content://media/external/<images|video|audio>/media
        List<String> path = uri.getPathSegments();
        int mediaType = path.size() < 2 ? -1 : switch (path.get(1)) {
            case "file" -> 0;
            case "images" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "audio" -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case "video" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default -> -1;
        };
        if (mediaType < 0) return null;
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
            File root = Environment.getExternalStorageDirectory();
            index(db, root, new File(root, "Android"));
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("files");
            if (mediaType != 0) builder.appendWhere("media_type=" + mediaType);
            try (Cursor rows = builder.query(db, projection, selection, args, null, null, sort)) {
                // Copied out, so the cursor outlives this query's database.
                MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
                while (rows.moveToNext()) {
                    Object[] row = new Object[rows.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i)
                                : rows.getString(i);
                    }
                    copy.addRow(row);
                }
                return copy;
            }
        } finally {
            db.close();
        }
    }

    private static void index(SQLiteDatabase db, File directory, File android) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                boolean appPrivate = child.getParentFile().equals(android)
                        && (child.getName().equals("data") || child.getName().equals("obb"));
                if (!appPrivate) index(db, child, android);
                continue;
            }
            String name = child.getName();
            int dot = name.lastIndexOf('.');
            String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            int type = mime == null ? 0 : mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                    : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0;
            ContentValues row = new ContentValues();
            row.put("_data", child.getAbsolutePath());
            row.put("_display_name", name);
            row.put("_size", child.length());
            row.put("mime_type", mime);
            row.put("date_modified", child.lastModified() / 1000);
            row.put("media_type", type);
            if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                row.put("title", dot < 0 ? name : name.substring(0, dot));
                row.put("artist", "<unknown>");
            }
            db.insert("files", null, row);
        }
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
