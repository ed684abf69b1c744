package com.vmware.vsync.data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An id as bytes, of fixed or variable length. Ids compare and match on their bytes and their
 * variable flag alone, whatever the subclass, so an id read back from a store equals the one the
 * caller built.
 */
public class SyncId implements Comparable<SyncId>, Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] bytes;

    private boolean variable;

    /**
     * Creates an empty id; used when an id is read back from JSON.
     */
    public SyncId() {
        this(new byte[0], false);
    }

    /**
     * Creates an id.
     *
     * @param bytes the id's bytes, copied
     * @param variable whether the id belongs to a variable length format
     */
    public SyncId(byte[] bytes, boolean variable) {
        this.bytes = bytes.clone();
        this.variable = variable;
    }

    /**
     * @return a copy of the id's bytes
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * @return the number of bytes in the id
     */
    public int size() {
        return bytes.length;
    }

    /**
     * @return true when the id belongs to a variable length format
     */
    public boolean isVariable() {
        return variable;
    }

    /**
     * Orders ids by their bytes read as unsigned values, then by length.
     */
    @Override
    public int compareTo(SyncId other) {
        int common = Math.min(bytes.length, other.bytes.length);
        for (int i = 0; i < common; i++) {
            int diff = (bytes[i] & 0xFF) - (other.bytes[i] & 0xFF);
            if (diff != 0) {
                return diff;
            }
        }
        return bytes.length - other.bytes.length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SyncId)) {
            return false;
        }
        SyncId that = (SyncId) o;
        return variable == that.variable && Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(bytes) + (variable ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
