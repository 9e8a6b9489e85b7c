/*
 * Stores the activity itself as context in onCreate, so subclasses can use it in listeners and
 * helpers from then on.
 */
package com.iot.tn.app.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }
}
