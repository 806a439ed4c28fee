/*
 * Records log entries and uncaught JVM exceptions as a JSON array kept in the app's private
 * SharedPreferences, and exposes them to Flutter over the "flutter_native_crash_log" channel.
 * onAttachedToEngine has to run first, because it sets the channel, context and preferences that
 * the other methods use. Dart "log" calls and the installed default uncaught exception handler
 * both end in saveLog, which appends one object to the stored array. "getCrashLogs" returns that
 * array as text and "clearCrashLogs" removes it. Crash capture stays off until Dart calls
 * "enableCrashTracking".
 */
package com.example.flutter_native_crash_log

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class FlutterNativeCrashLogPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  private lateinit var preferences: SharedPreferences
  private val PREFS_NAME = "native_crash_logs"
  private val KEY_LOGS = "logs"
  /**
   * The default handler that was in place before setupCrashTracking replaced it; each logged crash
   * is passed on to it afterwards.
   */
  private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_native_crash_log")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
    preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "log" -> {
        val message = call.argument<String>("message")
        // The level defaults to INFO and is stored as the entry's "type", while the message goes
        // into its "error" field.
        val level = call.argument<String>("level") ?: "INFO"
        val stackTrace = call.argument<String>("stackTrace")
        
        if (message != null) {
          saveLog(message, stackTrace ?: "", level)
          result.success(true)
        } else {
          result.error("INVALID_ARGUMENT", "Message is required", null)
        }
      }
      "enableCrashTracking" -> {
        setupCrashTracking()
        result.success(true)
      }
      "getCrashLogs" -> {
        // Returns the stored JSON text without parsing it; when nothing has been saved, or after
        // clearCrashLogs, this is the string "[]".
        val logs = preferences.getString(KEY_LOGS, "[]")
        result.success(logs)
      }
      "clearCrashLogs" -> {
        preferences.edit().remove(KEY_LOGS).apply()
        result.success(true)
      }
      "forceCrash" -> {
        // Force a native crash to test detection
        Handler(Looper.getMainLooper()).post {
          // Thrown from a task posted to the main looper, so it escapes the channel call and
          // reaches the default uncaught exception handler, which logs it as CRASH once tracking
          // is enabled.
          throw RuntimeException("This is a forced crash for testing flutter_native_crash_log.")
        }
      }
      "logError" -> {
        // Works like "log", except that the type is always ERROR and no level is read.
        val message = call.argument<String>("message")
        val stackTrace = call.argument<String>("stackTrace")
        
        if (message != null) {
          saveLog(message, stackTrace ?: "", "ERROR")
          result.success(true)
        } else {
          result.error("INVALID_ARGUMENT", "Message is required", null)
        }
      }
      else -> result.notImplemented()
    }
  }

  private fun setupCrashTracking() {
    // The first call saves the current default handler and installs one that logs before passing
    // the crash on; once a handler has been saved, later calls change nothing.
    if (defaultExceptionHandler == null) {
      defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
      Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        handleUncaughtException(thread, throwable)
      }
    }
  }

  private fun handleUncaughtException(thread: Thread, throwable: Throwable) {
    // printStackTrace writes the full trace into the StringWriter, and throwable.toString supplies
    // the class name and message for the "error" field.
    try {
      val stringWriter = StringWriter()
      val printWriter = PrintWriter(stringWriter)
      throwable.printStackTrace(printWriter)
      
      saveLog(
        error = throwable.toString(),
        stackTrace = stringWriter.toString(),
        type = "CRASH"
      )
    } catch (e: Exception) {
      // A failure while saving is printed and swallowed, so the finally block still hands the
      // crash on.
      e.printStackTrace()
    } finally {
      // Hand the crash on to the previous default handler so the standard crash behaviour still happens
      defaultExceptionHandler?.uncaughtException(thread, throwable)
    }
  }

  private fun saveLog(error: String, stackTrace: String, type: String) {
    val logEntry = JSONObject()
    // Device-local time with a four-digit year and a 24-hour clock; Locale.US keeps the digits
    // ASCII whatever the device locale.
    val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    logEntry.put("timestamp", timestamp)
    logEntry.put("error", error)
    logEntry.put("stackTrace", stackTrace)
    logEntry.put("type", type)
    logEntry.put("deviceInfo", "Android ${Build.VERSION.RELEASE}")

    // The whole array is read, parsed, extended at its end and written back, so entries stay in
    // the order they were saved.
    val logsStr = preferences.getString(KEY_LOGS, "[]")
    val jsonArray = JSONArray(logsStr)
    jsonArray.put(logEntry)

    // commit writes synchronously, so an entry saved from the crash handler is stored before the
    // previous handler runs.
    preferences.edit().putString(KEY_LOGS, jsonArray.toString()).commit()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
