/*
 * Activity that hosts the add-money tabs. onCreate inflates the layout, initViews finds the tab
 * strip, pager and back button, and setTabs links the tab strip and pager through
 * AddMoneyPagerAdapter.
 */
package com.cylarix.userapp.screens;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cylarix.userapp.R;
import com.cylarix.userapp.pager.AddMoneyPagerAdapter;

public class AddMoney extends AppCompatActivity {

    private TabLayout tabLayout;

    private ViewPager2 viewPager;
    private AddMoneyPagerAdapter adapter;

    private ImageView backBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        initViews();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.addMoneyTabLayout);
        viewPager = findViewById(R.id.addMoneyViewPager);
        backBtn = findViewById(R.id.backBtn);

        // finish() closes this screen and returns to the previous activity on the back stack.
        backBtn.setOnClickListener(v -> finish());

        setTabs();
    }

    private void setTabs() {
        adapter = new AddMoneyPagerAdapter(this);
        // The adapter has to be set before attach(), because TabLayoutMediator throws
        // IllegalStateException when the pager has no adapter.
        viewPager.setAdapter(adapter);

        // The mediator creates one tab per page and labels tab n with getTabTitle(n), which keeps
        // tab clicks and swipes in step.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(adapter.getTabTitle(position))).attach();
    }


}
