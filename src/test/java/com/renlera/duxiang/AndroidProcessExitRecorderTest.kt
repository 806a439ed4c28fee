/*
 * Tests the exit recorder as the app drives it. launch sets the pid and runs
 * MainApplication.onCreate, which captures the previous process's exit. exit adds Android's
 * ApplicationExitInfo to the shadow ActivityManager. pending parses the queued records from their
 * JSON text. An exit is queued only on the launch after it. Reportable reasons are kept with their
 * name, description and trace in base64, while user-requested exits are skipped. The same exit
 * seen twice is queued once, and the queue keeps the newest 20 until it is cleared.
 */
package com.renlera.duxiang

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowProcess
import java.io.ByteArrayInputStream

/**
 * MainApplication is named so that every onCreate runs the recorder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class AndroidProcessExitRecorderTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A launch of the app's main process with [pid], which runs the application's onCreate. */
    private fun launch(pid: Int) {
        // The pid is set first, so the onCreate that follows runs as that process.
        ShadowProcess.setPid(pid)
        app.onCreate()
    }

    /** Android's record that the process [pid] ended. */
    private fun exit(pid: Int, reason: Int, timestamp: Long = System.currentTimeMillis(), trace: ByteArray? = null) {
        // With no trace given, the trace stream is null.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setPid(pid)
                .setProcessName(app.packageName)
                .setReason(reason)
                .setTimestamp(timestamp)
                .setDescription("exit of $pid")
                .setTraceInputStream(trace?.let(::ByteArrayInputStream))
                .build()
        )
    }

    private fun pending() = JSONArray(AndroidProcessExitRecorder.getPendingRecords(app))

    @Test
    fun reportableExitOfThePreviousProcessIsQueuedWithItsTrace() {
        launch(100)
        // The trace bytes 1, 2, 3 come back in base64 as "AQID", and REASON_CRASH_NATIVE comes
        // back with the reason name CRASH_NATIVE.
        exit(100, ApplicationExitInfo.REASON_CRASH_NATIVE, trace = byteArrayOf(1, 2, 3))
        // The exit of 100 is captured only now, by the next launch.
        launch(200)

        val pending = pending()
        assertEquals(1, pending.length())
        val record = pending.getJSONObject(0)
        assertEquals("CRASH_NATIVE", record.getString("reasonName"))
        assertEquals("exit of 100", record.getString("description"))
        assertEquals("AQID", record.getString("traceBase64"))
    }

    @Test
    fun userRequestedExitIsNotQueued() {
        launch(100)
        exit(100, ApplicationExitInfo.REASON_USER_REQUESTED)
        launch(200)
        // An exit the user asked for leaves the queue as the empty array "[]".
        assertEquals("[]", AndroidProcessExitRecorder.getPendingRecords(app))
    }

    @Test
    fun sameExitCapturedOnTwoLaunchesIsQueuedOnce() {
        launch(100)
        // The exit's timestamp is set a minute after now.
        exit(100, ApplicationExitInfo.REASON_ANR, timestamp = System.currentTimeMillis() + 60_000)
        // Two more launches both see the same exit, yet it is queued only once.
        launch(100)
        launch(100)
        assertEquals(1, pending().length())
    }

    @Test
    fun queueKeepsTheNewest20UntilCleared() {
        // Each crash is captured by the next launch, so pid 21's is captured by launch(22), which
        // gives 21 records in all.
        for (pid in 1..21) {
            launch(pid)
            exit(pid, ApplicationExitInfo.REASON_CRASH)
        }
        launch(22)

        val pending = pending()
        // With a cap of 20, the oldest record, pid 1's, is dropped. Records run oldest first, from
        // pid 2 to pid 21.
        assertEquals(20, pending.length())
        assertEquals("exit of 2", pending.getJSONObject(0).getString("description"))
        assertEquals("exit of 21", pending.getJSONObject(19).getString("description"))
        // Clearing empties the queue until the next capture.
        AndroidProcessExitRecorder.clearPendingRecords(app)
        assertEquals("[]", AndroidProcessExitRecorder.getPendingRecords(app))
    }
}
