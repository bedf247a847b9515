package com.veltavo.webbrowser.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the browser's settings screens: an AppCompat screen that hosts preference fragments. */
public abstract class AppCompatPreferenceActivity extends AppCompatActivity {
}
