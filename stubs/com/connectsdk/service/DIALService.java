package com.connectsdk.service;

import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/**
 * Small replacement for the Connect SDK (not served): the kind of service that starts apps over
 * DIAL. The program registers no DIAL discovery, so no such service is ever found and
 * AllScreenRokuService's YouTube launch reports that it cannot reach one.
 */
public abstract class DIALService extends DeviceService {
    public DIALService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public abstract Launcher getLauncher();
}
