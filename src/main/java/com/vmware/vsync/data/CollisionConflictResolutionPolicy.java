package com.vmware.vsync.data;

/**
 * How a collision between items created on several replicas is resolved.
 */
public enum CollisionConflictResolutionPolicy {
    /**
     * The application resolves the collision.
     */
    APPLICATION_DEFINED
}
