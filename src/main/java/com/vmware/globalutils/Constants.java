package com.vmware.globalutils;

/**
 * Shared literals. HTTPS_PORT and HTTP_PORT are the fallbacks when a url of that scheme has no
 * port.
 */
public class Constants {
    public static final String LOCALHOST = "localhost";
    public static final String HTTPS = "https";
    public static final int HTTPS_PORT = 443;
    public static final String HTTP = "http";
    public static final int HTTP_PORT = 80;
    public static final String SHA256 = "SHA-256";
}
