// Stands in for the Umeng push service (com.umeng.message.PushAgent), which no registry serves; it only logs.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;
    private final String packageName;
    private boolean enabled;

    private PushAgent(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void enable() {
        enabled = true;
        Log.i(TAG, "push enabled for " + packageName + " (stand-in: no push service here)");
    }

    public void onAppStart() {
        Log.d(TAG, "app start, push " + (enabled ? "enabled" : "not enabled"));
    }
}
