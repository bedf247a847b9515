/*
 * Copies the browser screen's layout views into its fields when the binding is built, and clears
 * them again on unbind. The constructor looks up each view by id under the given source view, as
 * the expected type. Unbind nulls the same fields and works only once per binding object; a second
 * call throws.
 */
package com.veltavo.webbrowser.browser.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;

import com.anthonycr.progress.AnimatedProgressBar;
import com.belbefen.apps.chrome.R;
import com.google.android.material.navigation.NavigationView;

import binding.ViewUtils;

/** Binds the browser screen's views (its {@code @BindView} fields) for ButterKnife. */
public class BrowserActivity_ViewBinding implements Unbinder {
  public BrowserActivity target;

  @UiThread
  public BrowserActivity_ViewBinding(BrowserActivity target, View source) {
    this.target = target;

    // The third argument of each lookup names the field being bound, so a problem with a lookup
    // can be traced back to that field.
    target.mUiLayout = ViewUtils.findRequiredViewAsType(source, R.id.ui_layout, "field 'mUiLayout'", ViewGroup.class);
    target.mDrawerLayout = ViewUtils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mToolbarLayout = ViewUtils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'mToolbarLayout'", ViewGroup.class);
    target.mToolbar = ViewUtils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mProgressBar = ViewUtils.findRequiredViewAsType(source, R.id.progress_view, "field 'mProgressBar'", AnimatedProgressBar.class);
    target.mBrowserFrame = ViewUtils.findRequiredViewAsType(source, R.id.content_frame, "field 'mBrowserFrame'", FrameLayout.class);
    target.mNavigationView = ViewUtils.findRequiredViewAsType(source, R.id.navigation_view, "field 'mNavigationView'", NavigationView.class);
    target.mSearchBar = ViewUtils.findRequiredViewAsType(source, R.id.search_bar, "field 'mSearchBar'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BrowserActivity target = this.target;
    // The first unbind sets target to null, so any later call lands here and throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the fields, so afterwards this binding holds no reference to the
    // screen at all.
    this.target = null;

    target.mUiLayout = null;
    target.mDrawerLayout = null;
    target.mToolbarLayout = null;
    target.mToolbar = null;
    target.mProgressBar = null;
    target.mBrowserFrame = null;
    target.mNavigationView = null;
    target.mSearchBar = null;
  }
}
