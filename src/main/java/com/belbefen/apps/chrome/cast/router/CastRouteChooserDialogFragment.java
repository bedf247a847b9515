package com.belbefen.apps.chrome.cast.router;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

/**
 * The cast chooser: the media router's list of receivers for the app's route selector.
 */
public class CastRouteChooserDialogFragment extends MediaRouteChooserDialogFragment {
}
