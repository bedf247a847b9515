/*
 * Checks that the application Robolectric creates has set up its analytics and user agent, and has
 * built its download manager, tracker and cache along with a downloads folder under its storage
 * directory.
 */
package com.belbefen.apps.chrome.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CastApplicationTest {

    @Test
    public void startsAndBuildsTheDownloadManagerInItsStorageFolder() {
        CastApplication app = (CastApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.analytics);
        // The user agent must start with the app name followed by a slash; the assertion message
        // shows the actual value on failure.
        assertTrue(app.userAgent, app.userAgent.startsWith(app.getString(com.belbefen.apps.chrome.R.string.app_name) + "/"));

        assertNotNull(app.getDownloadManager());
        assertSame(app.downloadTracker, app.getDownloadTracker());
        assertNotNull(app.downloadCache);
        assertTrue(new File(app.storageDir, CastApplication.DOWNLOADS_DIR_NAME).isDirectory());
    }
}
