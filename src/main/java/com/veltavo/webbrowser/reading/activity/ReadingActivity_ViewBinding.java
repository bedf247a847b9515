/*
 * Binds the reading screen's title and body TextViews onto a ReadingActivity's fields, looking
 * them up in the window's decor view unless another source view is given. unbind nulls those
 * fields again.
 */
package com.veltavo.webbrowser.reading.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.belbefen.apps.chrome.R;

import binding.ViewUtils;

public class ReadingActivity_ViewBinding implements Unbinder {
  public ReadingActivity target;

  @UiThread
  public ReadingActivity_ViewBinding(ReadingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReadingActivity_ViewBinding(ReadingActivity target, View source) {
    this.target = target;

    target.mTitle = ViewUtils.findRequiredViewAsType(source, R.id.textViewTitle, "field 'mTitle'", TextView.class);
    target.mBody = ViewUtils.findRequiredViewAsType(source, R.id.textViewBody, "field 'mBody'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReadingActivity target = this.target;
    // The target is nulled before the fields are cleared, so a second unbind call fails here
    // instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mBody = null;
  }
}
