package com.evletor.rfm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows nothing and ends at once.
 */
public class NullActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
