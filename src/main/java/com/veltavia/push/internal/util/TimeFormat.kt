package com.veltavia.push.internal.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object TimeFormat {

    /**
     * The current time as ISO-8601 in UTC with milliseconds, e.g. 2024-05-01T12:30:00.000Z.
     * A new formatter per call, since SimpleDateFormat is not thread-safe.
     */
    fun nowIsoUtc(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}
