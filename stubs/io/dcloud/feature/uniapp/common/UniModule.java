// Stand-in for the uni-app runtime's module base class. The real runtime, which loads the
// plug-in, is not served by any registry here; the host (or a test) creates the module and sets
// mWXSDKInstance.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    /**
     * The runtime instance that created the module.
     */
    public UniSDKInstance mWXSDKInstance;

    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
