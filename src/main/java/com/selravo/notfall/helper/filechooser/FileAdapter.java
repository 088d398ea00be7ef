/*
 * Turns a list of FileItem objects into list rows that show each item's name and its data label,
 * coloring names that start with Backup_ differently from all others.
 */
package com.selravo.notfall.helper.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selravo.notfall.R;

import java.util.List;

public class FileAdapter extends ArrayAdapter<FileItem> {

    private int layoutResource;
    private Context context;
    private List<FileItem> items;

    public FileAdapter(Context context, int layoutResource, List<FileItem> objects) {
        super(context, layoutResource, objects);
        this.context = context;
        this.layoutResource = layoutResource;
        // Kept as its own reference so getItem and getView read the same list handed to the
        // superclass.
        this.items = objects;
    }

    @Override
    public FileItem getItem(int i)
    {
        return items.get(i);
    }

    // Ansicht fuer Elemente einer Liste definieren
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when no recycled row is offered; a reused view keeps its old child views,
        // whose text and color are overwritten below.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(layoutResource, null);
        }
        FileItem file = items.get(position);
        if (file != null) {
            TextView fileName = view.findViewById(R.id.TextView01);
            TextView fileLabel = view.findViewById(R.id.TextView02);
            if (fileName != null) {
                fileName.setText(file.getName());
            }
            // Farbe Backup = Accent, alle anderen Primary
            if (file.getName().startsWith("Backup_"))
                fileName.setTextColor(context.getResources().getColor(R.color.ColorAccent));
            else
                fileName.setTextColor(context.getResources().getColor(R.color.ColorPrimaryDark));
            // Folder entries carry a label here, while plain files get an empty string from the
            // chooser.
            if (fileLabel != null)
                fileLabel.setText(file.getData());
        }
        return view;
    }
}
