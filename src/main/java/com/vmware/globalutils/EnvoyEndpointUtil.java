package com.vmware.globalutils;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rewrites service urls to go through the local envoy sidecar at BASE_URL, and back again. Most
 * public methods do this only while the envoy sidecar feature switch is on; with it off they
 * return their input unchanged.
 */
public class EnvoyEndpointUtil {
    private static final Log _log = LogFactory.getLog(EnvoyEndpointUtil.class);

    //Format: Remote protocol such as https, host, port, API base path such as sdk
    private static final String HTTPS_URL = "%1$s://%2$s:%3$s/%4$s";
    /**
     * Every envoy url starts with this prefix. getEnvoyUri compares it against a lower-cased url,
     * so it must stay lower-case and keep its trailing slash.
     */
    private static final String BASE_URL = "http://localhost:1080/";
    /**
     * These name the second path segment of an external envoy url. isExternalEnvoyUrl matches them
     * as substrings anywhere in the string it is given.
     */
    private static final String EXTERNAL_VECS = "external-vecs";
    private static final String EXTERNAL_TP = "external-tp";
    private static final String EXTERNAL_OS = "external-os";

    // Format: Base url, HTTP version, hostname, port number
    private static final String EXTERNAL_VECS_URL =  "%1$s/external-vecs/%2$s/%3$s/%4$s/";  // http://localhost:1080/external-vecs/

    // Format: Base url, HTTP version, hostname, port, thumbprintvalue
    private static final String EXTERNAL_THUMBPRINT_URL = "%1$s/external-tp/%2$s/%3$s/%4$s/%5$s/"; // http://localhost:1080/external-tp/

    // Format: Base url, such as http://localhost:1080/, path of actual endpoint
    private static final String LOCAL_URL = "%1$s/%2$s";    // http://localhost:1080/
    /**
     * This is formatted only for the log line. The process runs OPENSSL_TP_SCRIPT, so host and
     * port reach the shell as arguments rather than as command text.
     */
    private static final String OPENSSL_TP_CMD =  "echo -n | openssl s_client -connect %1$s:%2$s 2>/dev/null | openssl x509 -noout -fingerprint -sha1 | cut -d '=' -f 2";
    // Same command, with host and port passed as positional shell arguments
    private static final String OPENSSL_TP_SCRIPT =  "echo -n | openssl s_client -connect \"$1:$2\" 2>/dev/null | openssl x509 -noout -fingerprint -sha1 | cut -d '=' -f 2";
    /**
     * Each value's path is appended to BASE_URL by getUri; port is the remote service port.
     */
    public enum EndpointType {
        LOOKUP_SERVICE(Constants.HTTPS_PORT, "lookupservice/sdk");

        private int _port;
        private String _value;

        EndpointType(int port, String value) {
            _port = port;
            _value = value;
        }

        public int port() {
            return _port;
        }

        public String path() {
            return _value;
        }

        public String toString() {
            return _value;
        }
    }

    public enum HTTP {
        HTTP1("http1"), HTTP2("http2");

        private String _value;

        HTTP(String value) {
            _value = value;
        }

        public String toString() {
            return _value;
        }
    }

    public static URI getUri(EndpointType epType) {
        URI uri = null;
        String url;
        try {
            url = String.format(LOCAL_URL, BASE_URL, epType.path());
            uri = uri(url);
            _log.info("getUri final url: " + uri.toString());
        }
        catch (Exception ex)
        {
            _log.error("Encountered exception while getting endpoint of type: " + epType.path(), ex);
        }
        return uri;
    }

    /**
     * This is a wrapper method for creating a new uri from uri string
     *
     * @param url
     * @return
     * @throws URISyntaxException
     */
    public static URI uri(String url) throws URISyntaxException {
        return new URI(url).normalize();
    }

    /**
     * Only the first attribute keyed "protocol" (any case) decides; a value other than grpc
     * returns false without checking later attributes.
     */
    private static boolean isGrpcEndpoint(Endpoint endpoint) {

        if (endpoint != null && endpoint.getEndpointAttributes() != null) {
            // there is an attributes array we should look at
            for (ServiceRegistration.Attribute attribute : endpoint.getEndpointAttributes()) {
                if (attribute.getKey().equalsIgnoreCase("protocol")) {
                    if (attribute.getValue().equalsIgnoreCase("grpc")) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public static void applyEnvoyUrls(List<Endpoint> endpoints) {
        // A null list throws NullPointerException here; an empty list is logged and ignored by the
        // array overload.
        applyEnvoyUrls(endpoints.toArray(new Endpoint[endpoints.size()]));
    }

    public static void applyEnvoyUrls(Endpoint[] endpoints) {
        applyEnvoyUrls(endpoints, null);
    }

    /**
     * The same thumbprint is used for every endpoint; a blank one produces external-vecs urls.
     */
    public static void applyEnvoyUrls(Endpoint[] endpoints, String thumbprint) {
        if(endpoints == null || endpoints.length == 0) {
            _log.warn("Endpoints array is null or empty.");
            return;
        }

        if (FssUtil.getEnvoySidecarFssState()) {

            _log.debug("Applying envoy urls to all endpoints.");
            for (Endpoint endpoint : endpoints) {
                applyEnvoyUrl(endpoint, thumbprint);
            }

        }
    }

    public static void applyEnvoyUrl(Endpoint endpoint) {
        applyEnvoyUrl(endpoint, null);
    }

    public static void applyEnvoyUrl(Endpoint endpoint, String thumbprint) {

        if(endpoint == null) {
            _log.warn("Endpoint is null, cannot apply envoy url.");
            return;
        }

        _log.debug("Applying envoy url to endpoint: " + endpoint.getEndpointType());
        // Mutates the endpoint in place. Its url must be non-null, since getEnvoyUri calls
        // toString on it.
        if (FssUtil.getEnvoySidecarFssState()) {
            boolean isGrpc = isGrpcEndpoint(endpoint);

            URI finalUri = getEnvoyUri(endpoint.getUrl(), thumbprint, isGrpc);
            endpoint.setUrl(finalUri);
        }
    }

    public static void applyNonEnvoyUrl(Endpoint endpoint) {

        if(endpoint == null) {
            _log.warn("Endpoint is null, cannot apply non-envoy url.");
            return;
        }

        // The url may become null if the rebuilt url does not parse.
        if (FssUtil.getEnvoySidecarFssState()) {
            URI finalUri = getNonEnvoyExternalUri(endpoint.getUrl());
            endpoint.setUrl(finalUri);
        }
    }

    /**
     * Converts an external envoy url back to a plain https url.
     * @param url
     * @return
     */
    public static String getNonEnvoyExternalUrl(String url) {
        if (!FssUtil.getEnvoySidecarFssState()) {
            return url;
        }

        if (StringUtils.isBlank(url)) {
            _log.info("Input url is null or empty. Returning original value.");
            return url;
        }

        URI uri = null;
        try
        {
            uri = new URI(url).normalize();
        }
        catch (URISyntaxException ex)
        {
            _log.error("Encountered exception while creating URI with url: " + url + ". Returning original value.",
                    ex);
            return url;
        }

        // The path needs at least host and port segments; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        String[] pathParts = uri.getPath().split("/");

        // pathParts[0] - empty string
        // pathParts[1] - "external-vecs", "external-tp", "external-os"
        // pathParts[2] - "http1", "http2"
        // pathParts[3] - hostname or ip address
        // pathParts[4] - port
        // pathParts[5] - first segment of the endpoint path; for external-tp the thumbprint,
        //                and the first segment of the endpoint path is pathParts[6]
        // The endpoint path is every segment from its first one on.
        String host = pathParts[3];
        String port = pathParts[4];
        String path = "";
        int pathIndex = EXTERNAL_TP.equals(pathParts[1]) ? 6 : 5;
        if (pathParts.length > pathIndex) {
            path = StringUtils.join(pathParts, "/", pathIndex, pathParts.length);
        }

        String finalUrl = String.format(HTTPS_URL, Constants.HTTPS, host, port, path);
        _log.debug("Final non-envoy external uri after formatting: " + finalUrl);
        return finalUrl;
    }

    private static boolean isExternalEnvoyUrl(String url) {
        return url.contains(EXTERNAL_VECS) || url.contains(EXTERNAL_TP) ||
                url.contains(EXTERNAL_OS);
    }

    /**
     * Only urls under BASE_URL whose path names an external segment are converted. Local envoy
     * urls and plain urls come back as given.
     */
    private static URI getNonEnvoyExternalUri(URI uri) {

        if (uri == null || StringUtils.isBlank(uri.toString())) {
            _log.warn("Input uri or its url is null or empty, not setting non-envoy uri.");
            return uri;
        }

        String url = uri.toString();
        // This prefix test is case-sensitive, unlike the lower-cased check in getEnvoyUri.
        if (url.startsWith(BASE_URL)) {

            _log.debug("Url is an envoy url: " + url);

            String envoyPath = uri.getPath();
            if (envoyPath != null) {

                if (isExternalEnvoyUrl(envoyPath)) {

                    URI nonEnvoyUri;
                    try
                    {
                        nonEnvoyUri = new URI(getNonEnvoyExternalUrl(uri.toString())).normalize();
                        _log.debug("Non envoy uri created successfully: " + nonEnvoyUri.toString());
                        return nonEnvoyUri;
                    }
                    catch (URISyntaxException ex)
                    {
                        _log.error("Exception encountered while creating non-envoy uri, returning null.", ex);
                        return null;
                    }

                } else {
                    _log.debug("Not an external URI, returning input value: " + uri.toString());
                    return uri;
                }

            } else {
                _log.debug("Not an external URI, returning input value: " + uri.toString());
                return uri;
            }

        } else {
            _log.debug("Input url is already a non-envoy url. Returning input uri: " + url);
            return uri;
        }

    }

    /**
     * String variant of {@link #getEnvoyUri(URI)}.
     *
     * @param url
     * @return
     * @throws URISyntaxException
     */
    public static String getEnvoyUri(String url) throws URISyntaxException
    {
        return getEnvoyUri(new URI(url)).normalize().toString();
    }

    /**
     * given a non-envoy uri, return the corresponding envoy uri
     * host = hostname|ip_address
     * port = 443 or the port on which the remote service is running
     * path = path component of the URI
     * the uri is expected in the form scheme://<host>:<port>/<path>
     *
     * @param uri
     * @return
     */
    public static URI getEnvoyUri(URI uri)
    {
       return getEnvoyUri(uri, false);
    }

    /**
     * Returns the remote port for a non-null uri, -1 otherwise: the port segment of an external
     * envoy url, else the https port
     *
     * @param uri
     * @return
     */
    private static int getPort(URI uri) {

        if (uri == null) {
            return -1;
        }
        if (isExternalEnvoyUrl(uri.toString())) {
            // pathParts[4] is the port number, as in getHostname
            return Integer.parseInt(uri.getPath().split("/")[4]);
        }
        return Constants.HTTPS_PORT;
    }

    /**
     * Blank names count as local. The checks run in order: the literal localhost, this machine's
     * canonical name, every address that name resolves to, then every interface address. Address
     * checks are exact string matches against getHostAddress output.
     */
    private static boolean isLocalhost(String hostname) {

        if (StringUtils.isBlank(hostname)) {
            _log.trace("Input hostname is null or empty. Assuming localhost.");
            return true;
        }

        if (hostname.equalsIgnoreCase(Constants.LOCALHOST)) {
            _log.trace("Localhost specified.");
            return true;
        }

        try {

            _log.debug("Verifying if server is same as : " + hostname);

            // An UnknownHostException here or at getAllByName skips all remaining checks,
            // including the interface scan, and the result is false.
            InetAddress localHost = InetAddress.getLocalHost();
            String fqdn = localHost.getCanonicalHostName();
            _log.trace("inet address getCanonicalHostName" + localHost.getCanonicalHostName());
            _log.trace("inet address getHostName" + localHost.getHostName());

            // first, we check if the hostname is the local fqdn.
            if (fqdn.equalsIgnoreCase(hostname)) {
                _log.trace("Localhost FQDN matched.");
                return true;
            }

            // lets try to get the address for all ips of this localhost.
            InetAddress[] allIps = InetAddress.getAllByName(fqdn);
            if (allIps != null && allIps.length > 0) {
                for (int i = 0; i < allIps.length; i++) {
                    _log.trace("InetAddress.getAllByName" + allIps[i]);
                    if (hostname.equals(allIps[i].getHostAddress())) {
                        _log.trace("One of the IPs of the localhost matched");
                        return true;
                    }
                }
            }

            Enumeration<NetworkInterface> networkInterfaces = null;
            try
            {
                // A failure here is only logged; the interface scan is then skipped.
                networkInterfaces = NetworkInterface.getNetworkInterfaces();
            }
            catch (Exception ex)
            {
                _log.error("Unable to getNetworkInterfaces", ex);
            }

            if (networkInterfaces != null) {
                while (networkInterfaces.hasMoreElements()) {
                    Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                    if (inetAddresses != null) {
                        while (inetAddresses.hasMoreElements()) {
                            String address = inetAddresses.nextElement().getHostAddress();
                            _log.trace("NetworkInterface getInetAddresses " + address);
                            if (hostname.equals(address)) {
                                return true;
                            }
                        }
                    }
                }
            }

        } catch (UnknownHostException ex) {
            _log.error("Encountered unknown host exception.", ex);
        }

        _log.debug("Neither ip address nor hostname matched provided hostname.");
        return false;
    }

    public static URI getEnvoyUri(URI uri, boolean isGrpcEndpoint)
    {
        return getEnvoyUri(uri, null, isGrpcEndpoint);
    }

    public static URI getEnvoyUri(URI uri, String thumbprint, boolean isGrpcEndpoint)
    {
        URI envoyUri;
        if (!FssUtil.getEnvoySidecarFssState())
        {
            return uri;
        }

        String initialUrl = uri.toString();
        // Lower-casing lets an upper-case prefix also count as already converted, so a url is
        // never wrapped twice.
        if (initialUrl.toLowerCase().startsWith(BASE_URL)) {

            _log.trace("URI is already an envoy url: " + initialUrl);
            return uri;
        }

        String host = uri.getHost();
        String path = uri.getPath();
        if (StringUtils.isNotBlank(path))
        {
            //remove slash to make compatible with SDK
            if(path.startsWith("/")) {
                path = path.substring(1);
            }
        }

        int port = uri.getPort();
        String scheme = uri.getScheme();
        _log.trace("Scheme: " + scheme);

        // If port is not specified, use the scheme's default port: 443 for https, 80 for http
        if (port == -1 && scheme.equalsIgnoreCase(Constants.HTTPS))
        {
            _log.trace("Input port is not a valid value.");
            port = Constants.HTTPS_PORT;
        }
        else if (port == -1 && scheme.equalsIgnoreCase(Constants.HTTP))
        {
            port = Constants.HTTP_PORT;
        }

        // This may do DNS lookups. Local targets reach envoy by path alone; remote ones carry
        // version, host and port in the path.
        boolean isLocalhost = isLocalhost(host);
        String finalUrl;
        if (isLocalhost) {

            _log.trace("Localhost detected. Will use local envoy url.");
            if (StringUtils.isBlank(path))
            {
                //use the base url alone if path doesn't exist
                finalUrl = BASE_URL;
            }
            else
            {
                finalUrl = BASE_URL + path;
            }

        } else {

            _log.trace("Non localhost detected. Will use external envoy url.");
            // look for http1 or http2
            HTTP http;
            // gRPC needs HTTP/2 through the sidecar; everything else goes as HTTP/1.
            if (isGrpcEndpoint) {
                http = HTTP.HTTP2;
            } else {
                http = HTTP.HTTP1;
            }

            //if no thumbprint provided use vecs url
            if(StringUtils.isBlank(thumbprint))
            {
                _log.debug("Thumbprint is null or empty. Returning external vecs url.");
                finalUrl = String.format(EXTERNAL_VECS_URL, BASE_URL, http.toString(), host, port);
            }
            //else use thumbprint url
            else
            {
                _log.debug("Thumbprint is neither null nor empty. Returning external thumbprint url.");
                //remove colon if present
                thumbprint = thumbprint.replace(":", "");

                //build url with thumbprint
                finalUrl = String.format(EXTERNAL_THUMBPRINT_URL, BASE_URL, http.toString(), host, port, thumbprint);
            }

            // Both templates end with "/", and the leading slash was stripped earlier, so the path
            // is appended directly.
            if(StringUtils.isNotBlank(path)) {
                finalUrl = finalUrl + path;
            }
        }

        try
        {
            // On a parse failure the caller gets the original uri back.
            envoyUri = uri(finalUrl);
            _log.debug("Envoy changes applied. Original url: " + initialUrl + " Final url: " + envoyUri.toString());
        }
        catch (URISyntaxException ex)
        {
            _log.error("Exception while creating a new URI. Url not replaced with Envoy url.", ex);
            return uri;
        }

        return envoyUri;
    }


    /**
     * Check if given url is envoy url or not
     * @param url
     * @return
     */
    private static boolean isEnvoyUrl(String url)
    {
        if (StringUtils.isBlank(url))
        {
            _log.debug("Empty url. Returning false for isEnvoyUrl.");
            return false;
        }

        if (url.startsWith(BASE_URL))
        {
            _log.debug("Envoy url detected.");
            return true;
        }

        _log.debug("Non-Envoy url detected.");
        return false;
    }

    /**
     * Returns the host name from an envoy / non-envoy url.
     *
     * @param uri
     * @return
     */
    public static String getHostname(URI uri) {
        // Local envoy urls report "localhost"; external ones report the host segment from the
        // path. Plain urls use URI.getHost, which can be null.
        if (!FssUtil.getEnvoySidecarFssState())
        {
            return uri.getHost();
        }

        uri = uri.normalize();

        String url = uri.toString();

        _log.debug("Input uri: " + uri.toString());

        if (isEnvoyUrl(url))
        {
            if (isExternalEnvoyUrl(url))
            {
                // The path needs at least four segments here, or indexing throws.
                String[] pathParts = uri.getPath().split("/");
                // path parts looks like this
                // pathParts[0] is empty string ""
                // pathParts[1] is external-os | external-tp | external-vecs
                // pathParts[2] is http1 or http2
                // pathParts[3] is localhost | ip address | hostname
                // pathParts[4] is port number
                String host = pathParts[3];
                _log.debug("Host from URI: " + host);
                return host;
            }
            else
            {
                return Constants.LOCALHOST;
            }
        }
        else
        {
            return uri.getHost();
        }
    }

    /**
     * Returns the path of the original endpoint from an envoy url.
     *
     * @param uri
     * @return
     */
    public static String getOriginalPath(URI uri)
    {
        // Example: .../external-tp/http1/host1/443/ABCD/sdk/x gives "/sdk/x". An external url with
        // nothing after its fixed segments gives "". Non-external urls return getPath unchanged.
        if (uri == null)
        {
            return null;
        }

        String url = uri.toString();
        _log.debug("Getting actual path for uri: " + url);

        if (isExternalEnvoyUrl(url))
        {
            _log.debug("External envoy url found.");

            String[] pathParts = uri.getPath().split("/");

            // path parts looks like this
            // pathParts[0] is empty string ""
            // pathParts[1] is external-os | external-tp | external-vecs
            // pathParts[2] is http1 or http2
            // pathParts[3] is localhost | ip address | hostname
            // pathParts[4] is port number
            // if external-os or external-vecs, then pathParts[5] is start of the actual path
            // if external-tp, then pathParts[6] is start of the actual path
            StringBuilder sb = new StringBuilder();
            // pathParts[1] must equal a segment name exactly. A match found elsewhere in the url
            // leaves the builder empty and returns "".
            if (pathParts[1].equals(EXTERNAL_OS) || pathParts[1].equals(EXTERNAL_VECS))
            {
                for (int i = 5; i < pathParts.length; i++)
                {
                    sb.append("/" + pathParts[i]);
                }
            }
            else if (pathParts[1].equals(EXTERNAL_TP))
            {
                for (int i = 6; i < pathParts.length; i++)
                {
                    sb.append("/" + pathParts[i]);
                }
            }

            String path = sb.toString();
            _log.debug("Path from url: " + path);
            System.out.println("Path from url: " + path);

            return path;
        }

        return uri.getPath();
    }

    /**
     * Returns the thumbprint from openSSL.
     *
     * @param hostname
     * @param port
     * @return
     */
    public static String getThumbprint(String hostname, int port) throws IOException {
        // build openssl cmd and execute it
        String cmd = String.format(OPENSSL_TP_CMD, hostname, port);
        // "sh" fills $0, so hostname and port become $1 and $2 and are not parsed as shell syntax.
        String[] cmdArgs = {"/bin/sh", "-c", OPENSSL_TP_SCRIPT, "sh", hostname, String.valueOf(port)};
        System.out.println("Cmd: " + cmd);
        _log.debug("Executing cmd: " + cmd);

        Process p = Runtime.getRuntime().exec(cmdArgs);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(
                p.getInputStream()));

        String s = null;
        while ((s = stdInput.readLine()) != null) {
            System.out.println("Output: " + s);
            _log.debug("Output: " + s);
            // thumb print step length is 59 including ":"
            if (s.trim().length() == 59) {
                String tp = s.trim();
                _log.debug("Thumbprint: " + tp);
                System.out.println("Thumbprint: " + tp);
                stdInput.close();
                return tp;
            }
        }
        // This is reached only when no line had that length. s is then null, so the method returns
        // null.
        stdInput.close();
        _log.debug("Thumbprint not found: " + s);
        System.out.println("Thumbprint not found: " + s);

        return s;
    }

    /**
     * This method returns a thumbprint uri from an input normal uri. If input uri is already {@code null} , returns
     * {@code null}. If it is a non envoy url, return the input uri unchanged.
     *
     * @param uri
     * @return
     * @throws Exception
     */
    public static URI getThumbprintUri(URI uri) throws Exception {
        return getThumbprintUri(uri, HTTP.HTTP1);
    }

    /**
     * This method returns a thumbprint uri from an input normal uri. If input uri is already {@code null} , returns
     * {@code null}. If it is a non envoy url, return the input uri unchanged.
     *
     * @param uri
     * @param httpVersion
     * @return
     * @throws Exception
     */
    public static URI getThumbprintUri(URI uri, HTTP httpVersion) throws Exception {

        String url = null;
        URI finalUri = null;

        // Null urls, urls already containing external-tp, non-envoy urls, local envoy urls and
        // urls whose server gives no thumbprint are all returned as given.
        if (uri != null && !uri.toString().contains(EXTERNAL_TP)) {

            url = uri.toString();
            System.out.println("getThumbprintUri: Input url: " + url);

            if (isEnvoyUrl(url)) {
                if (isExternalEnvoyUrl(url)) {
                    String hostname = getHostname(uri);
                    int port = getPort(uri);
                    // This opens a live connection to the remote host through openssl and blocks
                    // until the output ends.
                    String thumbprint = getThumbprint(hostname, port);

                    if (!StringUtils.isBlank(thumbprint))
                    {
                        if (thumbprint.contains(":")) {
                            thumbprint = thumbprint.replace(":", "");
                        }
                    }
                    else
                    {
                        _log.debug("No thumbprint found. Returning input value: " + url);
                        return uri;
                    }

                    // httpVersion is formatted through toString, giving http1 or http2.
                    String finalUrl = String.format(EXTERNAL_THUMBPRINT_URL, BASE_URL, httpVersion, hostname, port, thumbprint);
                    finalUrl += getOriginalPath(uri);

                    finalUri = uri(finalUrl);
                    System.out.println("getThumbprintUri: final thumbprint url: " + finalUri.toString());

                } else {
                    _log.debug("Not an external envoy url. Returning input value: " + url);
                    return uri;
                }

            } else {
                _log.debug("Not an envoy url: " + url);
                return uri;
            }

        } else {
            return uri;
        }

        return finalUri;
    }
}
