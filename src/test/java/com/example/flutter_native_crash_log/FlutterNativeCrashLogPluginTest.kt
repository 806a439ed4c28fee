/*
 * Tests the flutter_native_crash_log plugin through the messenger. log and logError append
 * entries, getCrashLogs returns them as JSON array text in the order they were added, and
 * clearCrashLogs empties the list. With crash tracking on, a crash thrown on the main looper is
 * stored as a CRASH entry and passed on to the default handler that was set earlier. Calls without
 * a message, and unknown methods, are refused and store nothing.
 */
package com.example.flutter_native_crash_log

import android.os.Looper
import com.renlera.duxiang.reply
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterNativeCrashLogPluginTest {
    /**
     * Each test instance gets its own messenger, and attach registers a fresh plugin on it.
     */
    private val messenger = BinaryMessenger()

    @Before
    fun attach() {
        FlutterNativeCrashLogPlugin().onAttachedToEngine(
            FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        )
    }

    private fun reply(method: String, arguments: Any? = null) =
        messenger.reply("flutter_native_crash_log", method, arguments)

    /**
     * This strips the "success " prefix and parses the rest as a JSON array. The !! makes the test
     * fail if there is no reply at all.
     */
    private fun logs() = JSONArray(reply("getCrashLogs")!!.removePrefix("success "))

    @Test
    fun entriesAreAppendedReadAndCleared() {
        // The test requires the store to start empty.
        assertEquals("success []", reply("getCrashLogs"))
        assertEquals(
            "success true",
            reply("log", mapOf("message" to "opened", "level" to "WARN", "stackTrace" to "at open"))
        )
        // With neither level nor stackTrace given, the entry gets type INFO and an empty
        // stackTrace, hence "plain INFO ".
        assertEquals("success true", reply("log", mapOf("message" to "plain")))
        // logError stores type ERROR whatever else is sent.
        assertEquals("success true", reply("logError", mapOf("message" to "failed", "stackTrace" to "at load")))

        val logs = logs()
        // Each entry's message is kept under "error" and its level under "type".
        assertEquals(
            listOf("opened WARN at open", "plain INFO ", "failed ERROR at load"),
            (0 until logs.length()).map {
                val entry = logs.getJSONObject(it)
                "${entry.getString("error")} ${entry.getString("type")} ${entry.getString("stackTrace")}"
            }
        )
        assertEquals("success true", reply("clearCrashLogs"))
        assertEquals("success []", reply("getCrashLogs"))
    }

    @Test
    fun forcedCrashIsSavedAndHandedOnWhenTrackingIsOn() {
        // The JVM's handler is saved so finally can restore it and later tests are not affected.
        val jvmHandler = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // This handler is set before tracking is turned on. The assertSame below shows that the
        // plugin passes the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> handedOn = throwable }
        try {
            assertEquals("success true", reply("enableCrashTracking"))
            // forceCrash gives no reply: the crash comes later, when the main looper runs.
            assertNull(reply("forceCrash"))
            // Android's main thread hands what its looper throws to the default handler.
            val crash = assertThrows(RuntimeException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
            // The default handler here is the plugin's, which stores the crash before handing it
            // on.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            assertSame(crash, handedOn)
            // The crash is the only entry in this test, so it is at index 0.
            val entry = logs().getJSONObject(0)
            assertEquals("CRASH", entry.getString("type"))
            assertTrue(entry.getString("error").contains("forced crash"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
        }
    }

    @Test
    fun missingMessageAndUnknownMethodAreRefused() {
        // A missing message is refused even when a level is given.
        assertEquals("error INVALID_ARGUMENT Message is required", reply("log", mapOf("level" to "WARN")))
        assertEquals("error INVALID_ARGUMENT Message is required", reply("logError", emptyMap<String, Any>()))
        assertEquals("notImplemented", reply("uploadLogs"))
        // The refused calls left nothing stored.
        assertEquals("success []", reply("getCrashLogs"))
    }
}
