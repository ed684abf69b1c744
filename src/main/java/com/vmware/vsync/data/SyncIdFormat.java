package com.vmware.vsync.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The format of a kind of id: fixed or variable length, and the length (the maximum for a
 * variable format).
 */
public class SyncIdFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean variableLength;

    private int length;

    /**
     * Creates an empty format; used when a format is read back from JSON.
     */
    public SyncIdFormat() {
    }

    /**
     * Creates a format.
     *
     * @param variableLength whether ids of this format vary in length
     * @param length the length of the ids, in bytes
     */
    public SyncIdFormat(boolean variableLength, int length) {
        this.variableLength = variableLength;
        this.length = length;
    }

    public boolean isVariableLength() {
        return variableLength;
    }

    public int getLength() {
        return length;
    }

    /**
     * @return the lowest id of this format, all bytes 0x00
     */
    @JsonIgnore
    public SyncId getZero() {
        return new SyncId(new byte[length], variableLength);
    }

    /**
     * @return the highest id of this format, all bytes 0xFF
     */
    @JsonIgnore
    public SyncId getInfinity() {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 0xFF);
        return new SyncId(bytes, variableLength);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SyncIdFormat that = (SyncIdFormat) o;
        return variableLength == that.variableLength && length == that.length;
    }

    @Override
    public int hashCode() {
        return 31 * length + (variableLength ? 1 : 0);
    }
}
