/*
 * Hosts fragments in one activity. It sets a shared layout with a toolbar, and showFragment adds
 * each fragment into layoutContent, putting it on the back stack only when asked.
 */
package com.iot.tn.app.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.iot.tn.R;
import com.iot.tn.util.ViewUtil;

public class BaseFragmentWithActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup, or findViewById finds nothing.
        setContentView(R.layout.activity_all_fragment);
        ViewUtil.setUpToolbar(this, findViewById(R.id.toolbar));
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        ViewUtil.Fragm.addFragment(getSupportFragmentManager(), R.id.layoutContent, fragment, addToBackStack);
    }
}
