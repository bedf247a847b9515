/*
 * CoordinatorLayout behavior that moves a FabButton up in step with a view found beside the
 * dependency. Every sibling counts as a dependency; on each change it reads the first child of the
 * first child of the dependency's parent. If that lookup fails, the error is printed and the
 * default behavior answers.
 */
package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import mbanje.kurt.fabbutton.FabButton;

public class ScrollBehavior extends CoordinatorLayout.Behavior<FabButton> {
    public ScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull FabButton child, @NonNull View dependency) {
        return true;
    }
    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull FabButton child, @NonNull View dependency) {
        float translationY;
        try {
            ViewGroup layout = (ViewGroup) ((ViewGroup) dependency.getParent()).getChildAt(0);
            // The translation is never positive: translation 0 with height 120 gives -120, lifting
            // the button by 120 px; translation 200 with height 120 gives min(0, 80) = 0.
            translationY = Math.min(0, layout.getChildAt(0).getTranslationY() - layout.getChildAt(0).getHeight());
            Log.e("translationY", "translationY" + (translationY));
            child.setTranslationY(translationY);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }
}
