/*
 * Tests the rangers_app_log plugin only through the messenger. Each reply shows whether a call was
 * accepted, and the SDK stub's log lines under BDConvert.TAG show what reached the SDK and with
 * which values. The plugin refuses calls until an activity is attached. A detach and reattach for
 * a configuration change keeps it working, while a full detach brings the refusal back.
 */
package com.dalterio.rangers_app_log

import android.app.Activity
import com.bytedance.ads.convert.BDConvert
import com.renlera.duxiang.reply
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RangersAppLogPluginTest {
    /**
     * A new instance, and so a new messenger, is made for each test, so the handler registered in
     * attach belongs to this test alone.
     */
    private val messenger = BinaryMessenger()
    private val plugin = RangersAppLogPlugin()

    @Before
    fun attach() {
        // This registers the plugin's handler on the channel. Without it, the stub messenger
        // answers every call with notImplemented.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    }

    private fun reply(method: String, arguments: Any? = null) = messenger.reply("rangers_app_log", method, arguments)

    /**
     * ShadowLog keeps the SDK stub's Log.i lines in call order, so this list is the sequence of
     * SDK calls with their arguments.
     */
    private fun reported() = ShadowLog.getLogsForTag(BDConvert.TAG).map { it.msg }

    @Test
    fun eventsReachTheSdkWhileAnActivityIsAttached() {
        // A refused call never reaches the SDK: the expected log below holds only one init, the
        // one made after the activity is attached.
        assertEquals("error NO_ACTIVITY No activity is attached", reply("init", mapOf("showDebugLog" to true)))

        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        assertEquals("success true", reply("init", mapOf("showDebugLog" to true)))
        assertEquals("success true", reply("onEventRegister", mapOf("registerWay" to "phone")))
        // The params map reaches the SDK as a JSON object, logged as {"bookId":7}.
        assertEquals("success true", reply("onClick", mapOf("eventName" to "read", "params" to mapOf("bookId" to 7))))
        // Without params the SDK still gets an empty JSON object, logged as {}.
        assertEquals("success true", reply("onClick", mapOf("eventName" to "open")))
        // The SDK takes count and amount as Int, so the doubles are cut toward zero, not rounded:
        // product_count 2.9 becomes 2 and pay_amount 9.99 becomes 9.
        assertEquals(
            "success true",
            reply(
                "onEventPurchase",
                mapOf(
                    "commodity_type" to "vip", "trade_name" to "month", "product_id" to "p1",
                    "product_count" to 2.9, "pay_way" to "alipay", "pay_currency" to "CNY",
                    "pay_success" to true, "pay_amount" to 9.99
                )
            )
        )
        // An unhandled method answers notImplemented and adds no log line.
        assertEquals("notImplemented", reply("onEventLogin"))

        assertEquals(
            listOf(
                "init enableLog=true activity=android.app.Activity",
                "onEventRegister registerWay=phone isSuccess=true",
                "onEventV3 read {\"bookId\":7}",
                "onEventV3 open {}",
                "onEventPurchase commodityType=vip tradeName=month productId=p1 productCount=2 payWay=alipay " +
                    "payCurrency=CNY paySuccess=true payAmount=9"
            ),
            reported()
        )

        // A configuration-change detach followed by a reattach with a new activity leaves events
        // accepted.
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        assertEquals("success true", reply("onEventRegister", mapOf("registerWay" to "email")))
        plugin.onDetachedFromActivity()
        // After a full detach, calls are refused with the same error as before the first attach.
        assertEquals("error NO_ACTIVITY No activity is attached", reply("onEventRegister", mapOf("registerWay" to "phone")))
    }
}
