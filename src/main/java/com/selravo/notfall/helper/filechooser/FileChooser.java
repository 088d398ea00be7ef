/*
 * Lets the user browse folders, starting at a Notfallhilfe/Backup folder on external storage, and
 * pick one file whose absolute path is returned to the caller. loadDirectory rebuilds the list and
 * adapter for currentDirectory each time; clicks on folder or parent entries call it again, while
 * a click on any other entry ends the activity with the result.
 */
package com.selravo.notfall.helper.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.selravo.notfall.R;
import com.selravo.notfall.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends ListActivity {

    private static String TAG = FileChooser.class.getSimpleName();
    private File currentDirectory;
    private FileAdapter adapter;

    // Lade Inhalt des Ordner
    private void loadDirectory(File directory) {
        // listFiles may return null, for example for an unreadable folder; the loop then throws
        // and the catch leaves the lists empty.
        File[] content = directory.listFiles();
        setTitle(getString(R.string.file_chooser_current_directory) + directory.getName());
        List<FileItem> files = new ArrayList<>();
        List<FileItem> filescache = new ArrayList<>();
        try {
            for (File file : content) {
                if (file.isDirectory()) {
                    files.add(new FileItem(file.getName(), getString(R.string.file_chooser_folder), file.getAbsolutePath()));
                } else {
                    filescache.add(new FileItem(file.getName(), "", file.getAbsolutePath()));
                }
            }
        } catch (Exception e) {

        }

        // Folders and files are sorted separately by FileItem's own ordering, then all files
        // follow all folders.
        Collections.sort(files);
        Collections.sort(filescache);
        files.addAll(filescache);
        // The parent entry goes first unless the folder's name matches the sdcard string ignoring
        // case; at the filesystem root getParent is null.
        if (!directory.getName().equalsIgnoreCase(getString(R.string.file_chooser_sdcard)))
            files.add(0, new FileItem("..", getString(R.string.file_chooser_parent_directory), directory.getParent()));

        adapter = new FileAdapter(FileChooser.this, R.layout.activity_file_view, files);
        this.setListAdapter(adapter);
    }

    // Rueckggabe der ausgewaehlten Datei
    private void returnSelectedFile(FileItem file) {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        // Callers read the chosen absolute path from the filename extra.
        returnIntent.putExtra("filename", file.getPath());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        currentDirectory = new File(extStorage, "Notfallhilfe/Backup");
        // Created on first launch so the starting listing has a folder to read.
        if (!currentDirectory.exists())
            currentDirectory.mkdirs();
        AppLog.info(TAG, "Restore folder: " + currentDirectory.getAbsoluteFile());
        loadDirectory(currentDirectory);
    }

    //ausgewaehlte Datei behandeln
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FileItem file = adapter.getItem(position);
        // Entries are told apart by their label text, so any entry with another label, such as a
        // plain file's empty one, is returned.
        if (file.getData().equalsIgnoreCase(getString(R.string.file_chooser_folder)) || file.getData().equalsIgnoreCase(getString(R.string.file_chooser_parent_directory))) {
            // A parent entry at the root has a null path, so that click is ignored.
            if (file.getPath() != null) {
                currentDirectory = new File(file.getPath());
                loadDirectory(currentDirectory);
            }
        } else
            returnSelectedFile(file);
    }
}
