package com.obsario.common.zoom;

import android.annotation.TargetApi;
import android.view.View;

/***************************************************************************************
 *****************         16 SDK                        *******************************
 **************************************************************************************/
@TargetApi(16)
public class SDK16 {
    public static void postOnAnimation(View view, Runnable r) {
        view.postOnAnimation(r);
    }
}
