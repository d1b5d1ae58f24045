/*
 * Lists the names and values from the "props" map extra in a ListView built in code, with the
 * title taken from the "title" extra. The map's entries are copied into a list for an ArrayAdapter
 * on the two-line system row. Its getView puts the key in the first line and the value in the
 * second.
 */
package fr.evlevel.android.compagnon.automation;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.evlevel.android.compagnon.AbstractBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a node, one name and value per row. Extras: "props" (HashMap of names to
 * values) and "title" (the node's label).
 */
public class HomePropertiesActivity extends AbstractBaseActivity {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        // A missing extra leaves the list empty. Rows follow the HashMap's iteration order, which
        // is not sorted.
        HashMap<String, String> props = (HashMap<String, String>) getIntent().getSerializableExtra("props");
        final ArrayList<Map.Entry<String, String>> entries = new ArrayList<>();
        if (props != null) {
            entries.addAll(props.entrySet());
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<Map.Entry<String, String>>(this, android.R.layout.simple_list_item_2, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getKey());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getValue());
                return view;
            }
        });
        setContentView(list);
    }
}
