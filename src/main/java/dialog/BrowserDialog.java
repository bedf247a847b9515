/*
 * Static helpers build an AlertDialog on the given activity, show it at once and then cap its
 * width with setDialogSize. showListChoices turns each Item's string id into a row and calls that
 * Item's onClick by its index; showEditText hands the field's text to the listener when the action
 * button is pressed.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/** The browser's small dialogs: a list of choices and a line of text to enter. */
public final class BrowserDialog {
    /**
     * No instances are made; all members are static.
     */
    private BrowserDialog() {
    }

    /** A choice of a list dialog. */
    public abstract static class Item {
        /**
         * A string resource id, resolved to text only when the list is shown.
         */
        @StringRes
        private final int title;

        public Item(@StringRes int title) {
            this.title = title;
        }

        public abstract void onClick();
    }

    /** Given the entered text. */
    public interface EditorListener {
        void onClick(String text);
    }

    public static void showListChoices(@NonNull Activity activity, @StringRes int title, @NonNull final Item... items) {
        CharSequence[] titles = new CharSequence[items.length];
        // The titles keep the order of the items, so the index the dialog reports picks the same
        // Item.
        for (int n = 0; n < items.length; n++) titles[n] = activity.getString(items[n].title);
        setDialogSize(activity, new AlertDialog.Builder(activity).setTitle(title)
                .setItems(titles, (dialog, which) -> items[which].onClick()).show());
    }

    public static void showEditText(@NonNull Activity activity, @StringRes int title, @StringRes int hint,
                                    @StringRes int action, @NonNull final EditorListener listener) {
        final EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setSingleLine();
        // The text is passed untrimmed; there is no negative button, so cancelling calls nothing.
        setDialogSize(activity, new AlertDialog.Builder(activity).setTitle(title).setView(editText)
                .setPositiveButton(action, (dialog, which) -> listener.onClick(editText.getText().toString()))
                .show());
    }

    /** At most 600 dp wide, so the dialog does not stretch over a tablet. */
    public static void setDialogSize(@NonNull Context context, @NonNull Dialog dialog) {
        // 600 dp in pixels: at density 2.0 this is 1200 px.
        int maxWidth = Math.round(600 * context.getResources().getDisplayMetrics().density);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // show() has already created the window. At density 2.0 a 1080 px screen is left as is,
        // while on a 2560 px screen the dialog is set to 1200 px wide.
        if (dialog.getWindow() != null && screenWidth > maxWidth) {
            dialog.getWindow().setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
