// Stand-in for the weex log helper of the uni-app runtime (the runtime that loads the plug-in is
// not served by any registry here). It writes to the Android log.
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
    /**
     * Only w(String) exists here, whereas weex's own WXLogUtils also offers d, i, e and v.
     */
    public static void w(String msg) {
        Log.w("weex", msg);
    }
}
