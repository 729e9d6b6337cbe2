// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.file;

import java.io.FileNotFoundException;

public class FileOutputStream extends java.io.FileOutputStream {
    public FileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    public FileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
    }
}
