// Stand-in for the ipaynow payment SDK (billing, not served by any registry): only what paysdk calls.
package com.ipaynow.plugin.api;

public class IpaynowPlugin {

    /** Whether the pay screen asks the user to confirm first; XqtPay switches it off. */
    public static boolean showConfirmDialog = true;

    public static void setShowConfirmDialog(boolean show) {
        showConfirmDialog = show;
    }
}
