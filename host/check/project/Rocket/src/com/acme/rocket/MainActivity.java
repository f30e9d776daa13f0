/*
 * Empty activity into whose onCreate onboarding inserts a Fabric.with call.
 */
package com.acme.rocket;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
