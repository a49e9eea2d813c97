/*
 * Shows a list built from two parallel string arrays: titles for the rows and activity class names
 * for the targets, matched by position.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists every audio screen by its title and opens the one tapped. */
public class MainActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arrays must have the same order and length; a tap on a row past the end of this
        // array would throw.
        final String[] screens = getResources().getStringArray(R.array.audio_screen_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.audio_screen_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName starts the activity by name, so each entry must be a fully
                // qualified activity declared in this app's manifest.
                startActivity(new Intent().setClassName(MainActivity.this, screens[position]));
            }
        });
    }
}
