// Stand-in for the ad service wrapper: the ad service is not rebuilt here, and this shows no ads.
package com.renlevo.timelapsevideo.utils;

import android.app.Activity;

public class StartAppAdUtils {

    public static void init(Activity activity) {
    }

    public StartAppAdUtils(Activity activity) {
    }
}
