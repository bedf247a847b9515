/*
 * Both failures, no view with the id and a view of another class, become an IllegalStateException
 * that names the resource entry, the id and the caller's who text.
 */
package binding;

import android.view.View;

/** Looks up the views that the generated view bindings bind. */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> type) {
        View view = source.findViewById(id);
        if (view == null) {
            String name = source.getResources().getResourceEntryName(id);
            throw new IllegalStateException("Required view '" + name + "' with ID " + id + " for " + who
                    + " was not found.");
        }
        try {
            // The checked type.cast throws on a mismatch here, where a generic (T) cast would not
            // check.
            return type.cast(view);
        } catch (ClassCastException e) {
            throw new IllegalStateException("View '" + source.getResources().getResourceEntryName(id)
                    + "' with ID " + id + " for " + who + " was of the wrong type.", e);
        }
    }
}
