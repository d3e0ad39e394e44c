package com.xiaomi.aischedule;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's own screens.
 */
public class BaseActivity extends AppCompatActivity {
}
