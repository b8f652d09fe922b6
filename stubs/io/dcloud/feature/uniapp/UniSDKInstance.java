// Stand-in for the uni-app runtime, which no registry here serves: the page instance the runtime
// hands to each module it creates.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's Context, its Activity. */
    public Context getContext() {
        return context;
    }
}
