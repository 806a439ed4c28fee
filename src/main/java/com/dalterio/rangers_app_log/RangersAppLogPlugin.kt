/*
 * Bridges a Flutter method channel named "rangers_app_log" to the BDConvert conversion SDK on
 * Android. The engine callbacks create the channel and send every call to onMethodCall, while the
 * activity callbacks keep the current Activity in a field that onMethodCall checks first. Once an
 * activity is attached, the method name picks one SDK call, its arguments come from the call's
 * argument map, and the reply is true. "init" configures and starts the SDK; the other branches
 * report through ConvertReportHelper without checking that init has run.
 */
package com.dalterio.rangers_app_log

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.event.ConvertReportHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

class RangersAppLogPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    /**
     * Null before the first attach and between detach and reattach; onMethodCall copies it into a
     * local so the null check holds for the whole call.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "rangers_app_log")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Calls that arrive while no activity is attached reply with an error.
        val activity = activity
        if (activity == null) {
            result.error("NO_ACTIVITY", "No activity is attached", null)
            return
        }
        when (call.method) {
            "init" -> {
                // Each "!!" in these branches turns a missing or null argument into a
                // NullPointerException, thrown before that branch sends any reply.
                val showDebugLog: Boolean = call.argument<Boolean>("showDebugLog")!!
                val context = activity.applicationContext
                val config = BDConvertConfig()
                config.setEnableLog(showDebugLog)
                // The SDK gets both the application context and the activity itself; logging is
                // switched on or off by the showDebugLog flag sent from Dart.
                BDConvert.init(context, config, activity)
                result.success(true)
            }
            "onEventRegister" -> {
                val registerWay: String = call.argument<String>("registerWay")!!
                // Reports the registration under the name Dart supplies, always with a fixed true
                // flag; no other argument is read.
                ConvertReportHelper.onEventRegister(registerWay, true)
                result.success(true)
            }
           "onClick" -> {
                // "params" is optional: when it is absent an empty JSONObject is sent, so the
                // event has no properties; when present, each map entry becomes a field of the
                // object.
                val properties: Map<*, *>? = call.argument<Map<*, *>>("params")
                val eventName: String = call.argument<String>("eventName")!!
                ConvertReportHelper.onEventV3(
                    eventName,
                    if (properties == null) JSONObject() else JSONObject(properties)
                )
                result.success(true)
            }
            "onEventPurchase" -> {
                val commodityType: String = call.argument<String>("commodity_type")!!
                val tradeName: String = call.argument<String>("trade_name")!!
                val productId: String = call.argument<String>("product_id")!!
                // Dart numbers can arrive as Integer, Long or Double, so this count and pay_amount
                // are read as Number and narrowed with toInt, which drops any fraction: 2.7
                // becomes 2.
                val productCount: Int = call.argument<Number>("product_count")!!.toInt()
                val payWay: String = call.argument<String>("pay_way")!!
                //  货币币种类型，如CNY、USD
                val payCurrency: String = call.argument<String>("pay_currency")!!
                //  是否成功
                val paySuccess: Boolean = call.argument<Boolean>("pay_success")!!
                val payAmount: Int = call.argument<Number>("pay_amount")!!.toInt()
                ConvertReportHelper.onEventPurchase(
                    commodityType,
                    tradeName,
                    productId,
                    productCount,
                    payWay,
                    payCurrency,
                    paySuccess,
                    payAmount
                )
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Only the handler is cleared, so later messages on the channel no longer reach this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity is held while it is attached; the detach callbacks clear it.
        activity = binding.activity
    }

    /**
     * A configuration change detaches the activity first, so calls that arrive before
     * onReattachedToActivityForConfigChanges get the NO_ACTIVITY error.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
