/*
 * Shows a screen with a back button and a tab strip bound to a swipeable pager. onCreate inflates
 * the layout, initViews looks up the views and wires the back button to finish, and setTabs builds
 * the pager adapter and links tabs to pages so each tab's label comes from the adapter for its
 * position.
 */
package com.cylarix.userapp.screens;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cylarix.userapp.R;
import com.cylarix.userapp.pager.DrivePagerAdapter;

public class DrivePackage extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private DrivePagerAdapter adapter;
    private ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_package);
        initViews();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(v -> finish());
        setTabs();
    }

    private void setTabs() {
        // The adapter is created and stored in the field before the mediator, because the
        // mediator's title callback reads it for every tab.
        adapter = new DrivePagerAdapter(this, false);
        viewPager.setAdapter(adapter);
        // attach() needs the pager to have an adapter already; it then creates one tab per adapter
        // page and keeps the selected tab and the pager position in step.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Set the tab title based on the position
            tab.setText(adapter.getTabTitle(position));
        }).attach();
    }
}
