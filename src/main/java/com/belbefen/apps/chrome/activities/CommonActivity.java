/*
 * Generic screen that shows a CommonFragment inside the shared base layout, passing it the
 * Intent's "DEFAULT_DATA" bundle as its arguments.
 */
package com.belbefen.apps.chrome.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbefen.apps.chrome.ui.fragments.CommonFragment;

import com.belbefen.apps.chrome.R;

public class CommonActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cast);

        // Null when the Intent carries no such extra, in which case the fragment gets no
        // arguments.
        Bundle extras = getIntent().getBundleExtra("DEFAULT_DATA");
        // Adds the fragment only when R.id.dummyLayout holds none, so a recreated activity does
        // not add another.
        if (getSupportFragmentManager().findFragmentById(R.id.dummyLayout) == null) {
            try {
                Fragment fragment = new CommonFragment();
                fragment.setArguments(extras);
                replaceFragment(fragment, "").commitAllowingStateLoss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void initContent() {

    }
}
