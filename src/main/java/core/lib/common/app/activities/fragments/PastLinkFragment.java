/*
 * Builds a dialog with a single text field; the positive button trims the text, parses it as a URI
 * and sends it as a view intent to the hosting activity's own class, so the screen that showed the
 * dialog receives the link.
 */
package core.lib.common.app.activities.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belbefen.apps.chrome.R;

/**
 * Asks for a link and hands it to the screen as a view intent, which loads it as media; an empty
 * link is refused.
 */
public class PastLinkFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText link = new EditText(requireActivity());
        // With an id, the framework can save and restore the typed text when the dialog is
        // recreated.
        link.setId(R.id.link);
        link.setHint(R.string.paste_link_hint);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.past_link)
                .setView(link)
                .setPositiveButton(R.string.action_open, (dialog, which) -> {
                    // The text is trimmed before the check, so a link of only spaces counts as
                    // empty. The dialog still closes after the toast.
                    String text = link.getText().toString().trim();
                    if (text.isEmpty()) {
                        Toast.makeText(requireActivity(), R.string.empty_link, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // SINGLE_TOP makes an instance already on top of the stack take the intent
                    // through onNewIntent, instead of a second copy starting.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text), requireActivity(), requireActivity().getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
