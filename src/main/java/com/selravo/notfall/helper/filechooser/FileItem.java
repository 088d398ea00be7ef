/*
 * Holds one file-chooser row: its name, its label and its path. Sorting compares names without
 * regard to case.
 */
package com.selravo.notfall.helper.filechooser;

/**
 * One entry of the FileChooser list: the shown name, its label (folder, parent or "") and the
 * absolute path. Entries sort by name, ignoring case.
 */
public class FileItem implements Comparable<FileItem> {
    private String name;
    private String data;
    private String path;

    public FileItem(String name, String data, String path) {
        this.name = name;
        this.data = data;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(FileItem other) {
        // Example: "apple" sorts before "Banana". A null name would throw here.
        return name.compareToIgnoreCase(other.name);
    }
}
