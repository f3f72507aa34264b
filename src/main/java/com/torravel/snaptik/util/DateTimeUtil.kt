/*
 * Formats a Date as text using a SimpleDateFormat pattern in the default locale, defaulting to
 * day-month-year, and returns an empty string when formatting fails.
 */
package com.torravel.snaptik.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtil {
    private const val DEFAULT_FORMAT = "dd-MM-yyyy"

    fun convertDateToString(
        date: Date, format: String = DEFAULT_FORMAT
    ): String {
        var dateStr = ""
        try {
            // An invalid pattern throws IllegalArgumentException here, leaving dateStr empty.
            val dateFormat = SimpleDateFormat(format, Locale.getDefault())
            dateStr = dateFormat.format(date)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()

        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return dateStr
    }

}
