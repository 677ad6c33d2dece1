/*
 * Builds the launcher list from the package's own manifest, once, in onCreate. Every declared
 * activity except this one becomes a row of a one-column RecyclerView labelled by its label
 * resource, and a tap starts it by class name.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the audio screens the manifest declares, by their title, and opens the one
 * tapped.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        final List<ActivityInfo> screens = new ArrayList<>();
        try {
            // GET_ACTIVITIES is what makes the activities array get filled in; without that flag
            // the field is null.
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Matches by fully qualified class name, so the launcher leaves itself out of the
                // list.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this is treated as a broken state
            // rather than recovered from.
            throw new IllegalStateException(e);
        }
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The anonymous subclass is needed because ViewHolder is abstract. The inflated
                // row is a bare TextView, which onBindViewHolder casts to.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                final ActivityInfo screen = screens.get(position);
                ((TextView) holder.itemView).setText(screen.labelRes);
                // setClassName with the manifest's name starts the screen without any compile-time
                // reference to its class.
                holder.itemView.setOnClickListener(v -> startActivity(
                        new Intent().setClassName(MainActivity.this, screen.name)));
            }

            @Override
            public int getItemCount() {
                return screens.size();
            }
        });
    }
}
