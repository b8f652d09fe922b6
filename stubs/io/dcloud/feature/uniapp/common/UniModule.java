// Stand-in for the uni-app runtime, which no registry here serves: the base class of a native
// module. The runtime creates the module and sets mUniSDKInstance before a page calls it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }
}
