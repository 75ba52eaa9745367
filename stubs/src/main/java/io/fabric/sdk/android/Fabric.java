// Stand-in for the Fabric crash-reporting SDK (not served): it starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null)
            singleton = new Fabric();
        return singleton;
    }
}
