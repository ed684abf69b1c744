/*
 * STAND-IN: the lookup service's endpoint records, which no package registry serves. Plain
 * holders of the members the library calls.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class ServiceRegistration {

    /**
     * A key and value describing an endpoint, such as protocol=grpc.
     */
    public static class Attribute {
        private final String key;
        private final String value;

        public Attribute(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * An endpoint of a registered service: its url, type and attributes.
     */
    public static class Endpoint {
        private URI url;
        private String endpointType;
        private Attribute[] endpointAttributes;

        public Endpoint(URI url, String endpointType, Attribute[] endpointAttributes) {
            this.url = url;
            this.endpointType = endpointType;
            this.endpointAttributes = endpointAttributes;
        }

        public URI getUrl() {
            return url;
        }

        public void setUrl(URI url) {
            this.url = url;
        }

        public String getEndpointType() {
            return endpointType;
        }

        public Attribute[] getEndpointAttributes() {
            return endpointAttributes;
        }
    }
}
