package com.renlera.duxiang

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Sends a call to [channel] through the messenger, as the Flutter engine does for Dart, and gives
 * the reply as text: "success VALUE", "error CODE MESSAGE", "notImplemented", or null for no reply.
 */
fun BinaryMessenger.reply(channel: String, method: String, arguments: Any? = null): String? {
    var reply: String? = null
    send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) {
            reply = "success $result"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            reply = "error $errorCode $errorMessage"
        }

        override fun notImplemented() {
            reply = "notImplemented"
        }
    })
    return reply
}
