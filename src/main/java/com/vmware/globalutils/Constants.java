package com.vmware.globalutils;

/**
 * Shared literals. HTTPS_PORT is the fallback when a url has no port.
 */
public class Constants {
    public static final String LOCALHOST = "localhost";
    public static final String HTTPS = "https";
    public static final int HTTPS_PORT = 443;
    public static final String SHA256 = "SHA-256";
}
