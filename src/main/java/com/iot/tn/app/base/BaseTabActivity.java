/*
 * Tabbed screen that hosts fragments in a ViewPager linked to a TabLayout, with the toolbar set up
 * in onCreate. Subclasses call addTab for each page after super.onCreate, because the adapter is
 * created there. They then call build once to refresh the pager and keep every page alive
 * offscreen.
 */
package com.iot.tn.app.base;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.iot.tn.R;
import com.iot.tn.util.ViewUtil;

public class BaseTabActivity extends BaseActivity {
    private PagerAdapter pagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_tab_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewUtil.setUpToolbar(this, toolbar);
        ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tab);

        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Uses the page count at this point; build() sets it again for the tabs added by addTab.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);
    }

    protected void addTab(Fragment f, String title) {
        pagerAdapter.add(f, title);
    }

    /**
     * Without this call the pager is not told about the pages added by addTab, and its offscreen
     * limit stays at the earlier count.
     */
    protected void build() {
        pagerAdapter.notifyDataSetChanged();
        ((ViewPager) findViewById(R.id.pager)).setOffscreenPageLimit(pagerAdapter.getCount());
    }
}
