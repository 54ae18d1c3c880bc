/*
 * Re-exports six of the app's string resource ids under AppResources.string, so code in the common
 * package names them through this class instead of the app's R.
 */
package com.cyvania.common;

import com.cyvania.splendshot.R;

/**
 * The app's resource ids that the shared code uses.
 */
public class AppResources {
    public static class string {
        public static final int yesterday = R.string.yesterday;
        public static final int today = R.string.today;
        public static final int tomorrow = R.string.tomorrow;
        public static final int exit = R.string.exit;
        public static final int rate = R.string.rate;
        public static final int cancel = R.string.cancel;
    }
}
