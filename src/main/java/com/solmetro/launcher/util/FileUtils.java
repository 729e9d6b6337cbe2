/*
 * Reads a whole file into a String, and writes a String or bytes to a file, replacing its
 * contents, through the GD file stream classes.
 */
package com.solmetro.launcher.util;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class FileUtils {

    public static String readText(String path) {
        return readText(new File(path));
    }

    public static String readText(File file) {
        // A missing or unreadable file returns null.
        try (FileInputStream in = new FileInputStream(file)) {
            // Both this reader and writeText's getBytes use the platform default charset, so text
            // written and read back on one device keeps its characters.
            InputStreamReader inStreamReader = new InputStreamReader(in);
            StringWriter writer = new StringWriter();

            char[] buffer = new char[4096];
            int charsRead = 0;

            // Reads up to 4096 chars at a time until read returns -1 at end of stream.
            while (-1 != (charsRead = inStreamReader.read(buffer))) {
                writer.write(buffer, 0, charsRead);
            }

            return writer.toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeText(String path, String data) throws IOException {
        return writeBytes(path, data.getBytes());
    }

    public static boolean writeBytes(String path, byte[] data) throws IOException {
        File file = new File(path);
        try {
            // false opens the file for overwrite, not append. Only a failure to open returns
            // false; a failed write or close throws IOException.
            FileOutputStream out = new FileOutputStream(file, false);
            out.write(data);
            out.close();

        } catch (FileNotFoundException e) {
            return false;
        }
        return true;
    }
}
