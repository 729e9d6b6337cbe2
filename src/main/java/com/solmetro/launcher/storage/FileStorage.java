/*
 * Maps file names to files in one named subdirectory of the app's private files directory, with
 * helpers to write a byte array to a file and to delete one.
 */
package com.solmetro.launcher.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileStorage {
    private File directory;

    protected File getDirectory() {
        return directory;
    }

    protected File ensureDirectory() {
        if (!directory.exists()) {
            // mkdir creates only this one level; its parent is the app's files directory.
            directory.mkdir();
        }
        return directory;
    }

    protected String resolvePath(String name) {
        return directory.toString() + "/" + name;
    }

    public FileStorage(Context _context, String _name) {
        directory = new File(_context.getFilesDir(), _name);
    }

    public boolean writeBytes(String _name, byte[] data) {
        boolean result = true;

        OutputStream os = null;
        try {
            // FileOutputStream truncates an existing file, so saving under the same name replaces
            // the old content.
            os = new FileOutputStream(new File(ensureDirectory(), _name));
            os.write(data);
            os.flush();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            // A failure while closing is only printed; result stays true if the write itself
            // succeeded.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public boolean deleteFile(String _name) {
        boolean result = false;

        File toDelete = new File(getDirectory(), _name);
        // A missing file returns false, the same as a failed delete.
        if (toDelete.exists()) {
            result = toDelete.delete();
        }

        return result;
    }
}
