/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks. An
 * insert makes a new entry, a file under target/gallery named by its display name; opening the
 * entry's URI writes or reads that file.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class GalleryProvider extends ContentProvider {
    public static final File FOLDER = new File("target/gallery");
    public static final List<File> entries = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return FOLDER.mkdirs() || FOLDER.isDirectory();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (entries) {
            entries.add(new File(FOLDER, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, entries.size());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        synchronized (entries) {
            file = entries.get((int) ContentUris.parseId(uri) - 1);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, where Android's MediaStore gives a cursor over the matching rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed for every URI, where MediaStore reports each entry's own MIME type.
        return "video/mp4";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing, unlike MediaStore, which removes the matching rows and returns their
        // count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
