// Stand-in for the ByteDance conversion SDK's event reports: each writes what it received to the
// log and sends nothing anywhere.
package com.bytedance.ads.convert.event

import android.util.Log
import com.bytedance.ads.convert.BDConvert
import org.json.JSONObject

/**
 * Each method writes one info line under BDConvert.TAG and checks or stores nothing, so the order
 * of calls has no effect.
 */
object ConvertReportHelper {
    fun onEventRegister(registerWay: String, isSuccess: Boolean) {
        Log.i(BDConvert.TAG, "onEventRegister registerWay=$registerWay isSuccess=$isSuccess")
    }

    fun onEventV3(eventName: String, params: JSONObject) {
        Log.i(BDConvert.TAG, "onEventV3 $eventName $params")
    }

    fun onEventPurchase(
        commodityType: String,
        tradeName: String,
        productId: String,
        productCount: Int,
        payWay: String,
        payCurrency: String,
        paySuccess: Boolean,
        payAmount: Int
    ) {
        Log.i(
            BDConvert.TAG,
            "onEventPurchase commodityType=$commodityType tradeName=$tradeName productId=$productId " +
                "productCount=$productCount payWay=$payWay payCurrency=$payCurrency " +
                "paySuccess=$paySuccess payAmount=$payAmount"
        )
    }
}
