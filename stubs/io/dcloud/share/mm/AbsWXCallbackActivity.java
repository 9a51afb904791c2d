// Stand-in for the uni-app runtime's WeChat callback activity (the runtime that loads the
// plug-in is not served by any registry here). The runtime handles the WeChat SDK answers in it;
// here it is a plain Activity.
package io.dcloud.share.mm;

import android.app.Activity;

public abstract class AbsWXCallbackActivity extends Activity {
}
