// Stand-in for the ByteDance conversion SDK, an ad service that no registry here serves: it writes
// what it receives to the log and sends nothing anywhere.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context
import android.util.Log
import com.bytedance.ads.convert.config.BDConvertConfig

object BDConvert {
    const val TAG = "BDConvert"

    fun init(context: Context, config: BDConvertConfig, activity: Activity) {
        Log.i(TAG, "init enableLog=${config.logEnabled} activity=${activity.javaClass.name}")
    }
}
