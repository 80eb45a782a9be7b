package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the directory chooser library (the served versions need a configuration extra the
 * caller doesn't pass and the pre-androidx support library). It starts in the "start_dir" extra,
 * lists the sub-folders, goes up with "..", and "Choose" returns result code 1 with the folder in
 * "selected_dir".
 */
public class DirectoryChooserActivity extends Activity {
    public static final String EXTRA_START_DIR = "start_dir";
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra(EXTRA_START_DIR);
        current = new File(start != null ? start : "/");
        if (!current.isDirectory()) {
            current = new File("/");
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        Button choose = new Button(this);
        choose.setText("Choose");
        choose.setOnClickListener(v -> {
            setResult(RESULT_CODE_DIR_SELECTED,
                    new Intent().putExtra(RESULT_SELECTED_DIR, current.getAbsolutePath()));
            finish();
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(adapter.getItem(position)));
        layout.addView(pathView);
        layout.addView(choose);
        layout.addView(list);
        setContentView(layout);
        show(current);
    }

    /** Opens a listed entry: ".." goes to the parent, any other name to that sub-folder. */
    public void open(String name) {
        File next = "..".equals(name) ? current.getParentFile() : new File(current, name);
        if (next != null && next.isDirectory()) {
            show(next);
        }
    }

    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                names.add(child.getName());
            }
        }
        names.sort(null);
        if (dir.getParentFile() != null) {
            names.add(0, "..");
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
