// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
// The secure file system as plain files: relative paths resolve under the container folder
// (system property "gd.container", default <java.io.tmpdir>/gd-container), created on demand.
package com.solmetro.gd.file;

public class File extends java.io.File {
    public File(String path) {
        super(resolve(path));
    }

    public File(String parent, String child) {
        super(resolve(parent), child);
    }

    static String resolve(String path) {
        if (new java.io.File(path).isAbsolute()) return path;
        java.io.File root = new java.io.File(System.getProperty("gd.container",
                new java.io.File(System.getProperty("java.io.tmpdir"), "gd-container").getPath()));
        root.mkdirs();
        return new java.io.File(root, path).getPath();
    }
}
