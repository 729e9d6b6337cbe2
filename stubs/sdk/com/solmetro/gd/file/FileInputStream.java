// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.file;

import java.io.FileNotFoundException;

public class FileInputStream extends java.io.FileInputStream {
    public FileInputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
