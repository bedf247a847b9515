/*
 * Fragment base that inflates getLayoutId() in onCreateView, then calls initViews from
 * onViewCreated, once the view exists. Subclasses look up their views there with findView.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A fragment that inflates its layout and then looks up its views in initViews.
 */
public abstract class BaseFragment extends Fragment {

    public abstract int getLayoutId();

    public abstract void initViews();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    public <T extends View> T findView(int id) {
        // Relies on getView(), so it only works while the fragment's view exists, from initViews
        // onward.
        return getView().findViewById(id);
    }
}
