/*
 * Lists the file names in the BullHorn folder of external storage in a RecyclerView.
 * updateAudioAdapter rereads the folder, hands the new list to the adapter and then redraws every
 * row.
 */
package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.adapter.AudioAdapter;

/**
 * Lists the recordings in <external storage>/BullHorn/ through AudioAdapter, which plays and
 * deletes them.
 */
public class AudioActivity extends Activity {

    private AudioAdapter audioAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_audio);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        audioAdapter = new AudioAdapter(this, getAudioFiles());
        recyclerView.setAdapter(audioAdapter);
    }

    /**
     * Called by AudioAdapter after a delete.
     */
    public void updateAudioAdapter() {
        // The list is rebuilt from disk instead of being edited in place, so it matches the folder
        // after any change.
        audioAdapter.setAudioList(getAudioFiles());
        audioAdapter.notifyDataSetChanged();
    }

    private List<String> getAudioFiles() {
        List<String> names = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, and that case gives an
        // empty list. Names are in whatever order the file system returns them.
        File[] files = new File(Environment.getExternalStorageDirectory() + "/BullHorn/").listFiles();
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        return names;
    }
}
