package com.belbefen.apps.chrome.cast.router;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

/**
 * Makes the toolbar's route button open the app's cast chooser.
 */
public class CastDialogFactory extends MediaRouteDialogFactory {
    @NonNull
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        // Each call builds a new fragment, so the route button never reuses an earlier chooser.
        return new CastRouteChooserDialogFragment();
    }
}
