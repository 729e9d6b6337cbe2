/*
 * Saves bitmaps as PNG files and reads them back as a Bitmap or a Drawable, inside the app-private
 * directory that FileStorage manages. Writes go through writeBytes, which creates the directory on
 * demand, and reads build the full path with resolvePath.
 */
package com.solmetro.launcher.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.solmetro.launcher.util.Logger;

import java.io.ByteArrayOutputStream;

/**
 * A utility class that allows to load and store bitmaps from/to local storage
 */
public class BitmapStorage extends FileStorage {
    public BitmapStorage(Context _context, String _name) {
        super(_context, _name);
    }

    public boolean saveBitmap(String _name, Bitmap _bitmap) {
        Logger.debug(BitmapStorage.class, "LAUNCHER_LIB", "name:" + _name);
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; the whole image is
        // encoded into memory before one write.
        _bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
        return writeBytes(_name, ostream.toByteArray());
    }

    public boolean removeBitmap(String _name) {
        return deleteFile(_name);
    }

    public Bitmap loadBitmap(String _name) {
        Logger.debug(BitmapStorage.class, "LAUNCHER_LIB", "name:" + _name);
        // Returns null when the file is missing or can't be decoded.
        return BitmapFactory.decodeFile(resolvePath(_name));
    }

    public Drawable loadDrawable(String _name) {
        Logger.debug(BitmapStorage.class, "LAUNCHER_LIB", "name:" + _name);
        return BitmapDrawable.createFromPath(resolvePath(_name));
    }
}
