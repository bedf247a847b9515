/*
 * Builds a dialog whose send button opens a chooser of apps that handle a mailto link, with the
 * app's name as the subject. Cancel just closes the dialog.
 */
package core.lib.common.app.activities.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belbefen.apps.chrome.R;

/**
 * Offers to write to the app's makers by mail.
 */
public class ContactFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.contact)
                .setPositiveButton(R.string.send_mail, (dialog, which) -> startActivity(
                        Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)), getString(R.string.contact))))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
