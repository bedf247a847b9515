package com.google.android.gms.cast.framework;

/**
 * Plain stand-in for the Cast framework's session manager (the Cast SDK is not served): MusicService
 * only holds a field of this type; no Cast session is ever made.
 */
public class SessionManager {
}
