package app.cast.core.common.service;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.model.types.ServiceType;

/**
 * The UPnP configuration of the DIAL service: of the devices found, only their DIAL service (the
 * app launcher of TVs and receivers) is read.
 */
public class DialUpnpServiceConfiguration extends AndroidUpnpServiceConfiguration {

    public DialUpnpServiceConfiguration(Context context) {
        super();
    }

    @Override
    public ServiceType[] getExclusiveServiceTypes() {
        // Namespace and name must match the service type that devices announce, or no DIAL service
        // is read from any device.
        return new ServiceType[]{new ServiceType("dial-multiscreen-org", "dial")};
    }
}
