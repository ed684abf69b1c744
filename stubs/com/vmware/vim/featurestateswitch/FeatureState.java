/*
 * STAND-IN: the host program's feature switches, which no package registry serves. A switch
 * starts from the system property of its name (off when unset) and is changed by writing its
 * _featureState<NAME> field, as FssUtil does.
 */
package com.vmware.vim.featurestateswitch;

public class FeatureState {

    private static Boolean _featureStateHybridVC_SyncaaS = Boolean.getBoolean("HybridVC_SyncaaS");

    private static Boolean _featureStateVC_FIPS_SIDECAR = Boolean.getBoolean("VC_FIPS_SIDECAR");

    public static boolean getHybridVC_SyncaaS() {
        return Boolean.TRUE.equals(_featureStateHybridVC_SyncaaS);
    }

    public static boolean getVC_FIPS_SIDECAR() {
        return Boolean.TRUE.equals(_featureStateVC_FIPS_SIDECAR);
    }
}
