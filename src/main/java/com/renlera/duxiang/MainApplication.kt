/*
 * An Application whose every onCreate has AndroidProcessExitRecorder capture the previous main
 * process's exit.
 */
package com.renlera.duxiang

import android.app.Application

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidProcessExitRecorder.capturePreviousMainProcessExit(this)
    }
}
