// SKELETON (issue 11 replaces it), compile-only.
package com.rallavan.androidtiendainglesa.view;

import android.support.v7.app.AppCompatActivity;

public class ConfigurationActivity extends AppCompatActivity {
}
