// The example: it plays the hosts' part, Android (through Robolectric) and the Flutter engine, for
// both plugins and the app's start. It sends each line of example/calls.txt (or -Dcalls=PATH),
// "channel method {json arguments}", through the messenger and prints the reply.
package com.renlera.duxiang

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Looper
import com.dalterio.rangers_app_log.RangersAppLogPlugin
import com.example.flutter_native_crash_log.FlutterNativeCrashLogPlugin
import com.renlera.duxiang.utils.AppFlutterChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Example {
    /** JSON objects become maps; numbers stay Integer or Double, as Dart's codec gives them. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Robolectric has created MainApplication, whose start captured as at a launch.
        val app = RuntimeEnvironment.getApplication()
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        FlutterNativeCrashLogPlugin().onAttachedToEngine(binding)
        RangersAppLogPlugin().apply {
            onAttachedToEngine(binding)
            onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        }

        for (line in File(System.getProperty("calls") ?: "example/calls.txt").readLines().filter { it.isNotBlank() }) {
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val arguments = parts.getOrNull(2)?.let { plain(JSONObject(it)) }
            println("> $line")
            println("< " + (messenger.reply(parts[0], parts[1], arguments) ?: "no reply"))
            // Android's main thread runs its looper and hands what it throws to the default handler.
            try {
                shadowOf(Looper.getMainLooper()).idle()
            } catch (crash: Throwable) {
                println("! crash on the main looper: $crash")
                Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), crash)
            }
        }

        // Like Android: this process gets a pid and is launched, crashes, and the app is launched again.
        ShadowProcess.setPid(1001)
        app.onCreate()
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setPid(1001)
                .setProcessName(app.packageName)
                .setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(System.currentTimeMillis())
                .setDescription("crash")
                .build()
        )
        ShadowProcess.setPid(1002)
        app.onCreate()
        println("pending exit records: " + AndroidProcessExitRecorder.getPendingRecords(app))
        AndroidProcessExitRecorder.clearPendingRecords(app)
        println("pending exit records after clearing: " + AndroidProcessExitRecorder.getPendingRecords(app))
        println("proxy: \"${AppFlutterChannel.getProxy()}\"")
    }
}
