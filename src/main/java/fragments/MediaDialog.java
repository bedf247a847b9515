package fragments;

import androidx.fragment.app.DialogFragment;

/**
 * The dialog of media found on a page; while it is showing, the browser does not act on new search
 * results. Shown under its simple class name.
 */
public class MediaDialog extends DialogFragment {
}
