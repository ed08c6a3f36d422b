/*
 * Stand-in for the device's media store of images (the "media" content provider that
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI names): an in-memory SQLite table with the image
 * columns the app asks for (_data, mime_type, _id, date_modified), answering queries with their
 * selection and order as the real provider does. add(...) writes the image file under external
 * storage and its row.
 *
 * Use: Robolectric.setupContentProvider(MediaImages.class, "media").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaImages extends ContentProvider {
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, date_modified INTEGER)");
        return true;
    }

    /**
     * Writes a small image file at the path under external storage (none when written is false)
     * and adds its row; returns the file's absolute path.
     */
    public static String add(String path, String mimeType, long modified, boolean written) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (written) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            }
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("mime_type", mimeType);
        row.put("date_modified", modified);
        db.insert("images", null, row);
        return file.getAbsolutePath();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so every query runs over the whole images table, unlike Android's
        // media provider, which narrows an id-ending content Uri to that one row.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null comes back, unlike Android's media provider, which adds the
        // row and returns its content Uri; rows only come from add(...).
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update change no rows and always report 0, unlike Android's media provider,
        // which applies the selection to its table.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
