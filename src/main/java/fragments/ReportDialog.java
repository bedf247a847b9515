/*
 * Shows an editable field filled with the DEFAULT_DATA argument. The report button sends the
 * field's current text as the body of an e-mail draft whose subject is the no_media_browser
 * string.
 */
package fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belbefen.apps.chrome.R;

/** Reports a page where no media was found: the details ("DEFAULT_DATA") go out by e-mail. */
public class ReportDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText text = new EditText(requireContext());
        // Without arguments the field simply starts empty.
        if (getArguments() != null) text.setText(getArguments().getString("DEFAULT_DATA"));
        return new AlertDialog.Builder(requireContext()).setTitle(R.string.report).setView(text)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.report, (dialog, which) -> {
                    // ACTION_SENDTO with a bare mailto: URI limits the choice to e-mail apps; no
                    // recipient is set.
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.no_media_browser))
                            .putExtra(Intent.EXTRA_TEXT, text.getText().toString());
                    // When no app can handle the mail, the tap does nothing instead of throwing
                    // ActivityNotFoundException.
                    if (mail.resolveActivity(requireContext().getPackageManager()) != null) startActivity(mail);
                }).create();
    }
}
