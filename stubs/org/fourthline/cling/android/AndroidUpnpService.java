package org.fourthline.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Small replacement for Cling's Android service interface (Cling is not served; jUPnP is the same
 * library under org.jupnp): what the binder of {@link AndroidUpnpServiceImpl} hands out.
 */
public interface AndroidUpnpService {

    /** The running jUPnP service. */
    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
