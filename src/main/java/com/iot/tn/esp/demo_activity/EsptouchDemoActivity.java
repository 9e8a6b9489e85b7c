/*
 * Empty activity with no behavior of its own beyond Activity.
 */
package com.iot.tn.esp.demo_activity;

import android.app.Activity;

public class EsptouchDemoActivity extends Activity
{
}
