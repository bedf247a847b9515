/*
 * Relays the media router's route events to one activity: any route that is added brings up the
 * cast intro, and selection and unselection go to the activity's own hooks.
 */
package com.belbefen.apps.chrome.ui;

import androidx.mediarouter.media.MediaRouter;

import com.belbefen.apps.chrome.activities.BaseActivity;

/**
 * Hands route selection to the screen's hooks; a receiver that appears brings the cast intro.
 */
public class MediaRouterCallback extends MediaRouter.Callback {
    private final BaseActivity activity;

    public MediaRouterCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        // This runs for every route added, not just the first, so the intro may be asked for many
        // times while receivers are found.
        BaseActivity.showIntroOverlay(activity);
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        activity.onRouteSelected(route);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        activity.onRouteUnselected(route);
    }
}
