package com.solnoza.dagelan;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens without the navigation bar (sign-up, login, tutorial, comments).
 */
public class BaseActivity extends AppCompatActivity {
}
