/*
 * Looks up wizard texts by key in the res.locale.wizard bundle through JxStatus.
 */
package com.obmevel.wallcooler.ui2.wizard;

import com.obmevel.util.history.JxStatus;

public class WizardUtil
{

    private static final String BUNDLE_NAME = "res.locale.wizard";

    public static String getLocalizedValue(String key)
    {
        return JxStatus.getLocalizedValue(BUNDLE_NAME, key, null);
    }

}
