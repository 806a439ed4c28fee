/*
 * On each start of the main process (API 30 and up), reads the pid and start time saved by the
 * previous launch and asks ActivityManager for that process's exit records. If the newest matching
 * record has an abnormal reason, it is turned into a JSON object and appended to a queue. The
 * queue is a JSON array string in private SharedPreferences. The current pid, start time and
 * version values are then saved for the next launch to use. Callers fetch the queue with
 * getPendingRecords and drop it with clearPendingRecords; it keeps at most 20 records, oldest
 * dropped first, with no two sharing an id.
 */
package com.renlera.duxiang

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.system.OsConstants
import android.util.Base64
import android.util.Log
import androidx.annotation.RequiresApi
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 借助 ApplicationExitInfo 记录上一次主进程的实际退出原因，并按原始退出时间
 * 写入待上传 JSON。
 */
object AndroidProcessExitRecorder {
    private const val TAG = "ProcessExitRecorder"
    /**
     * One preferences file holds both the previous-launch values and the pending queue, and all
     * three public methods open it.
     */
    private const val PREFS_NAME = "duxiang_process_exit_records"

    /**
     * The four keys below describe the previous launch; capture reads them before overwriting them
     * with the current launch.
     */
    private const val KEY_LAST_PROCESS_ID = "last_process_id"
    private const val KEY_LAST_PROCESS_STARTED_AT = "last_process_started_at"
    private const val KEY_LAST_APP_VERSION = "last_app_version"
    private const val KEY_LAST_APP_VERSION_CODE = "last_app_version_code"
    /**
     * The whole queue is stored as one JSON array string.
     */
    private const val KEY_PENDING_RECORDS = "pending_records"

    /**
     * The queue keeps the new record plus at most 19 older ones.
     */
    private const val MAX_PENDING_RECORDS = 20
    /**
     * Traces larger than 256 KiB (262144 bytes) are recorded without their content.
     */
    private const val MAX_TRACE_BYTES = 256 * 1024

    fun capturePreviousMainProcessExit(context: Context) {
        // ApplicationExitInfo exists only from API level 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        // Only the main process, whose name equals the package name, captures or saves anything;
        // other processes return at once.
        if (Application.getProcessName() != context.packageName) {
            return
        }
        try {
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val previousPid = preferences.getInt(KEY_LAST_PROCESS_ID, -1)
            val previousStartedAt = preferences.getLong(KEY_LAST_PROCESS_STARTED_AT, -1L)

            // On a first run or after data is cleared, both defaults are -1, so no lookup happens
            // and only the current values are saved.
            if (previousPid > 0 && previousStartedAt > 0) {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Asks the system for at most 8 exit records of the saved pid.
                val exitInfos = activityManager.getHistoricalProcessExitReasons(
                    context.packageName,
                    previousPid,
                    8
                )
                // Pids can be reused, so records from other processes or from before the saved
                // start time are dropped, and the newest remaining one is taken.
                val selected = exitInfos
                    .asSequence()
                    .filter { it.processName == context.packageName }
                    .filter { it.timestamp >= previousStartedAt }
                    .maxByOrNull { it.timestamp }
                // Exits the user or the app asked for are not queued; see shouldReport.
                if (selected != null && shouldReport(selected.reason)) {
                    appendPendingRecord(preferences, selected)
                }
            }

            // commit writes synchronously and returns only when done. This step sits inside the
            // try, so it is skipped if the lookup throws.
            preferences.edit()
                .putInt(KEY_LAST_PROCESS_ID, Process.myPid())
                .putLong(KEY_LAST_PROCESS_STARTED_AT, System.currentTimeMillis())
                .putString(KEY_LAST_APP_VERSION, "1.56.0")
                .putInt(KEY_LAST_APP_VERSION_CODE, 200)
                .commit()
        } catch (throwable: Throwable) {
            // Any failure is logged and swallowed so that app startup continues.
            Log.w(TAG, "读取上一次进程退出原因失败", throwable)
        }
    }

    /**
     * Yields "[]" when nothing is queued.
     */
    fun getPendingRecords(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PENDING_RECORDS, "[]") ?: "[]"
    }

    /**
     * Removes the whole array, so records appended after the caller's last read are dropped as
     * well.
     */
    fun clearPendingRecords(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_RECORDS)
            .commit()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun appendPendingRecord(
        preferences: SharedPreferences,
        exitInfo: ApplicationExitInfo
    ) {
        // The id joins timestamp, pid and reason code, e.g. timestamp 5000, pid 1234, reason 4
        // gives "5000:1234:4".
        val id = "${exitInfo.timestamp}:${exitInfo.pid}:${exitInfo.reason}"
        // An unparsable stored value is treated as an empty queue.
        val oldRecords = try {
            JSONArray(preferences.getString(KEY_PENDING_RECORDS, "[]") ?: "[]")
        } catch (throwable: Throwable) {
            JSONArray()
        }
        // An existing id means this exit is already queued, so repeated captures add it only once.
        for (index in 0 until oldRecords.length()) {
            if (oldRecords.optJSONObject(index)?.optString("id") == id) {
                return
            }
        }

        val record = JSONObject().apply {
            put("id", id)
            put("source", "android_application_exit_info")
            put("timestamp", exitInfo.timestamp)
            put("timestampText", formatTimestamp(exitInfo.timestamp))
            put("processName", exitInfo.processName)
            put("reason", exitInfo.reason)
            put("reasonName", reasonName(exitInfo.reason))
            put("status", exitInfo.status)
            put("importance", exitInfo.importance)
            put("pssKb", exitInfo.pss)
            put("rssKb", exitInfo.rss)
            // A null or blank description is omitted; others are cut to 2000 characters.
            exitInfo.description?.takeIf { it.isNotBlank() }?.let {
                put("description", it.take(2000))
            }
            put("androidVersion", Build.VERSION.RELEASE)
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            // These values were saved by the launch that exited, because capture reads them before
            // overwriting.
            put("appVersion", preferences.getString(KEY_LAST_APP_VERSION, null))
            // Added only when saved, since getInt would otherwise report 0.
            if (preferences.contains(KEY_LAST_APP_VERSION_CODE)) {
                put("appVersionCode", preferences.getInt(KEY_LAST_APP_VERSION_CODE, 0))
            }
            put("supportedAbis", JSONArray(Build.SUPPORTED_ABIS.toList()))

            // The name is added only when the process was killed by a signal and the status equals
            // SIGSEGV.
            if (exitInfo.reason == ApplicationExitInfo.REASON_SIGNALED &&
                exitInfo.status == OsConstants.SIGSEGV
            ) {
                put("signalName", "SIGSEGV")
            }

            try {
                // use closes the stream; a null stream marks the trace unavailable.
                exitInfo.traceInputStream.use { inputStream ->
                    if (inputStream == null) {
                        put("traceStatus", "unavailable")
                        return@use
                    }
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Reads up to one byte past the limit to detect overflow. A 300000-byte trace
                    // stops at 262145 bytes and is marked too_large; a trace of exactly 262144
                    // bytes reaches end of stream and is kept.
                    while (output.size() <= MAX_TRACE_BYTES) {
                        val readSize = inputStream.read(
                            buffer,
                            0,
                            minOf(buffer.size, MAX_TRACE_BYTES + 1 - output.size())
                        )
                        if (readSize < 0) {
                            break
                        }
                        output.write(buffer, 0, readSize)
                    }
                    when {
                        output.size() == 0 -> put("traceStatus", "empty")
                        output.size() > MAX_TRACE_BYTES -> {
                            put("traceStatus", "too_large")
                            put("traceLimitBytes", MAX_TRACE_BYTES)
                        }
                        else -> {
                            put("traceStatus", "available")
                            put("traceSizeBytes", output.size())
                            put("traceEncoding", "base64")
                            // The format label depends only on the exit reason: native crashes and
                            // ANRs get their own labels, everything else is unknown.
                            put(
                                "traceFormat",
                                when (exitInfo.reason) {
                                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "tombstone_protobuf"
                                    ApplicationExitInfo.REASON_ANR -> "anr_text"
                                    else -> "unknown"
                                }
                            )
                            put(
                                "traceBase64",
                                Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
                            )
                        }
                    }
                }
            } catch (exception: Exception) {
                // A read failure records the exception class name, and the record is still queued.
                put("traceStatus", "read_error")
                put("traceError", exception.javaClass.simpleName)
                Log.w(TAG, "读取上一次进程退出现场失败", exception)
            }
        }

        val updatedRecords = JSONArray()
        // Copies only the newest 19 old records. With 20 old records the loop starts at index 1,
        // copying 19, and the new record makes 20. With 5 old records the start coerces to 0 and
        // all are kept.
        for (index in (oldRecords.length() - MAX_PENDING_RECORDS + 1)
            .coerceAtLeast(0) until oldRecords.length()) {
            updatedRecords.put(oldRecords.get(index))
        }
        updatedRecords.put(record)
        preferences.edit()
            .putString(KEY_PENDING_RECORDS, updatedRecords.toString())
            .commit()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        else -> "UNKNOWN"
    }

    private fun shouldReport(reason: Int): Boolean {
        // 只有异常类退出原因才会进入补传队列。
        return when (reason) {
            // USER_REQUESTED, USER_STOPPED, EXIT_SELF and PERMISSION_CHANGE fall to the else
            // branch and are skipped.
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_DEPENDENCY_DIED,
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
            ApplicationExitInfo.REASON_LOW_MEMORY,
            ApplicationExitInfo.REASON_OTHER,
            ApplicationExitInfo.REASON_SIGNALED -> true
            else -> false
        }
    }

    private fun formatTimestamp(timestamp: Long): String {
        // Produces ISO-8601 text with milliseconds and the device's zone offset; a new formatter
        // is built on each call.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        return formatter.format(Date(timestamp))
    }
}
