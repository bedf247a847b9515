package com.connectsdk.service.upnp;

/**
 * Plain stand-in for the Connect SDK's (not served) server of UPnP event notifications: the one
 * caller, DLNAMediaService, accepts it in a constructor and does not keep or use it.
 */
public class DLNAHttpServer {
}
