/*
 * Runs the Cling library's Android UPnP service but replaces its configuration with a
 * DialUpnpServiceConfiguration built around this service.
 */
package com.belbefen.apps.chrome.services;

import app.cast.core.common.service.DialUpnpServiceConfiguration;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class DialUpnpServiceImpl extends AndroidUpnpServiceImpl {


    @Override
    public AndroidUpnpServiceConfiguration createConfiguration() {
                return new DialUpnpServiceConfiguration(this);
    }
}
