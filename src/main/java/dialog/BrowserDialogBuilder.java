/*
 * Builds the four-choice list for a long-pressed link on top of BrowserDialog.showListChoices.
 * Each open choice passes a NewTab value and the URL to the activity's handleNewTab; the copy
 * choice puts the URL on the clipboard and confirms it with a snackbar.
 */
package dialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.NonNull;

import com.belbefen.apps.chrome.R;

import browser.UIController;

/** The dialog for a long-pressed link: open it in a new, background or incognito tab, or copy it. */
public class BrowserDialogBuilder {
    /** Where a link opens. */
    public enum NewTab {
        /**
         * One value per open choice of the dialog; handleNewTab receives it together with the URL.
         */
        FOREGROUND, BACKGROUND, INCOGNITO
    }

    /** The activity is the browser screen. */
    public static void showLongPressedDialogForLink(@NonNull final Activity activity, @NonNull final String url) {
        // The cast throws ClassCastException at once if the activity does not implement
        // UIController.
        final UIController ui = (UIController) activity;
        BrowserDialog.showListChoices(activity, R.string.action_open,
                new BrowserDialog.Item(R.string.dialog_open_new_tab) {
                    @Override
                    public void onClick() {
                        ui.handleNewTab(NewTab.FOREGROUND, url);
                    }
                },
                new BrowserDialog.Item(R.string.dialog_open_background_tab) {
                    @Override
                    public void onClick() {
                        ui.handleNewTab(NewTab.BACKGROUND, url);
                    }
                },
                new BrowserDialog.Item(R.string.dialog_open_incognito_tab) {
                    @Override
                    public void onClick() {
                        ui.handleNewTab(NewTab.INCOGNITO, url);
                    }
                },
                new BrowserDialog.Item(R.string.dialog_copy_link) {
                    @Override
                    public void onClick() {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // "link" is only the clip's label; the clip holds the URL as plain text.
                        clipboard.setPrimaryClip(ClipData.newPlainText("link", url));
                        ui.showSnackbar(R.string.message_link_copied);
                    }
                });
    }
}
