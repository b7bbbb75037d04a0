// Plain stand-in for the Testin crash-report SDK (not served by a registry): init records
// nothing and sends nothing.
package com.testin.agent;

import android.content.Context;

public class Bugout {
    public static void init(Context context, String appKey, String channel) {
    }
}
