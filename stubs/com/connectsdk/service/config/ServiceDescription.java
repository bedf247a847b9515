package com.connectsdk.service.config;

import com.connectsdk.discovery.provider.ssdp.Icon;
import com.connectsdk.discovery.provider.ssdp.Service;

import java.util.List;

/**
 * Small replacement for the Connect SDK (not served): where one service of a device is and what
 * its device description says (name, UPnP services, icons). The service id names the program's
 * service class that handles it.
 */
public class ServiceDescription {
    private final String serviceID;
    private final String uuid;
    private final String ipAddress;
    private int port;
    private String friendlyName;
    private List<Service> serviceList;
    private List<Icon> iconList;

    public ServiceDescription(String serviceID, String uuid, String ipAddress) {
        this.serviceID = serviceID;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
    }

    public String getServiceID() {
        return serviceID;
    }

    public String getUUID() {
        return uuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public List<Service> getServiceList() {
        return serviceList;
    }

    public void setServiceList(List<Service> serviceList) {
        this.serviceList = serviceList;
    }

    public List<Icon> getIconList() {
        return iconList;
    }

    public void setIconList(List<Icon> iconList) {
        this.iconList = iconList;
    }
}
