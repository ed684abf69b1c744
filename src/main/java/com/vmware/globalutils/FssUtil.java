/*
 * Reads and overrides one feature switch through reflection on FeatureState: the getter calls a
 * static method named get plus the switch name, and the setter writes a static field named
 * _featureState plus that name. A failed read yields false.
 */
package com.vmware.globalutils;

import com.vmware.vim.featurestateswitch.FeatureState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FssUtil {
    private static final Log _log = LogFactory.getLog(FssUtil.class);
    private static final String ENVOY_SIDECAR_FSS_NAME = "VC_FIPS_SIDECAR";

    public static boolean getEnvoySidecarFssState() {
        return getFssState(ENVOY_SIDECAR_FSS_NAME);
    }

    public static void setEnvoySidecarFssState(Boolean state)
            throws NoSuchFieldException, IllegalAccessException
    {
        changeFssState(ENVOY_SIDECAR_FSS_NAME, state);
    }

    private static void changeFssState(String fssName, Boolean state)
            throws NoSuchFieldException, IllegalAccessException
    {
        Field featureStateField = FeatureState.class
                .getDeclaredField("_featureState" + fssName);
        // Required to write the field if it is not public; otherwise set throws
        // IllegalAccessException to the caller.
        featureStateField.setAccessible(true);
        // The target is null because the field is static.
        featureStateField.set(null, state);
    }

    private static boolean getFssState(String fssName) {
        boolean fssState = false;
        try
        {
            Method getFssMethod =
                    FeatureState.class.getMethod("get" + fssName);
            // The receiver argument is ignored for a static method; a null result throws on
            // unboxing and ends in the catch, leaving false.
            fssState =
                    ((Boolean) getFssMethod.invoke(FeatureState.class))
                            .booleanValue();

        }
        catch (Exception e)
        {
            // report failure only if verbose logging is set true else ignore.
            if (_log.isDebugEnabled())
            {
                _log.debug(
                        "Failed to retrieve FSS state and returning false for feature "
                                + fssName);
            }

        }
        return fssState;
    }
}
