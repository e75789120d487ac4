package com.veltavia.push.internal.util

import android.util.Log
import com.veltavia.push.model.LogLevel

/**
 * The SDK's log lines, all under one tag. With debug logging off only warnings and errors are
 * written.
 */
internal object Logger {

    private const val TAG = "VeltaviaPush"

    /**
     * A field, not a property, so [setEnabled] can stand beside it for callers that switch it.
     */
    @JvmField
    @Volatile
    var enabled: Boolean = false

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun d(msg: String) = log(LogLevel.DEBUG, msg)
    fun i(msg: String) = log(LogLevel.INFO, msg)
    fun w(msg: String, throwable: Throwable? = null) = log(LogLevel.WARN, msg, throwable)
    fun e(msg: String, throwable: Throwable? = null) = log(LogLevel.ERROR, msg, throwable)

    private fun log(level: LogLevel, msg: String, throwable: Throwable? = null) {
        // LogLevel ranks by severity, so one comparison decides what debug logging adds.
        val lowest = if (enabled) LogLevel.VERBOSE else LogLevel.WARN
        if (level < lowest) return
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, msg, throwable)
            LogLevel.INFO -> Log.i(TAG, msg, throwable)
            LogLevel.WARN -> Log.w(TAG, msg, throwable)
            else -> Log.e(TAG, msg, throwable)
        }
    }
}
