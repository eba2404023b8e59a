// Stand-in for the Fabric SDK entry point (not served): starting it with its kits does nothing more.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    private static final Fabric singleton = new Fabric();

    public static Fabric with(Context context, Kit... kits)
    {
        // This ignores the context and kits, while the real with() starts each kit.
        return singleton;
    }
}
