package com.vmware.vsync.data;

/**
 * Serialization type of a {@link ProcessChangeInfo}.
 */
public enum SerializationTypeEnum {
    /**
     * Byte type.
     */
    BYTE
}
