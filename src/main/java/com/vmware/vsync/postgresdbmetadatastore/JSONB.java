package com.vmware.vsync.postgresdbmetadatastore;

/**
 * Placeholder for JSONB postgres data type
 */
public class JSONB {}
