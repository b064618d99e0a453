/*
 * Builds a plain list of station titles from the class-name array and, on a tap, starts the
 * activity class named at that position.
 */
package com.mivorio.dev241078.app226678;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher screen: lists the stations named in R.array.activity_000_classes by their titles and
 * opens the one picked.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] stationClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stationClasses = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[stationClasses.length];
        for (int i = 0; i < stationClasses.length; i++) {
            // Titles are filled by index, so list position i always maps back to
            // stationClasses[i].
            titles[i] = StationNames.getName(this, i);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Each entry is a simple class name joined to the app's package name, so a station
            // class must sit in that Java package; a name that resolves to no class is rethrown
            // unchecked.
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + stationClasses[position])));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
