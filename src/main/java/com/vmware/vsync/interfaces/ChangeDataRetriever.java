package com.vmware.vsync.interfaces;

/**
 * Hands the destination the data of the items in a change batch; a provider that moves metadata
 * alone may leave it null.
 */
public interface ChangeDataRetriever {
}
