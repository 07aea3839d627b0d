// Stand-in for the MobSDK privacy-consent report, which is not rebuilt here: it keeps the user's
// answer and sends it nowhere.
package com.mob;

public class MobSDK {
    private static Boolean sPolicyGranted;

    /** callback, when given, runs once the answer is kept. */
    public static void submitPolicyGrantResult(boolean granted, Runnable callback) {
        sPolicyGranted = granted;
        if (callback != null) {
            callback.run();
        }
    }

    /** The answer given, or null before any. */
    public static Boolean getPolicyGrantResult() {
        return sPolicyGranted;
    }
}
