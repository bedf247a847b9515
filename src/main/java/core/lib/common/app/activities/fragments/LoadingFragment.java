package core.lib.common.app.activities.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A spinner with the message whose string id is in DEFAULT_DATA, shown while media loads.
 */
public class LoadingFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireActivity());
        dialog.setIndeterminate(true);
        // DEFAULT_DATA must be a string resource id; requireArguments throws when the fragment was
        // shown without arguments.
        dialog.setMessage(getString(requireArguments().getInt("DEFAULT_DATA")));
        return dialog;
    }
}
