/*
 * Sends every log call to Android's Log and, when enabled at init, also appends a timestamped line
 * to a file under the app's files directory. Call init first: without it, logFile stays null and
 * only system logging happens. File writes happen only while logging is enabled and a file is set.
 * Each entry opens, appends and closes the file, and IO errors are printed rather than thrown.
 */
package com.jaltaria.rcloud.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.jaltaria.rcloud.R
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志工具类，封装系统Log能力并支持文件日志记录
 */
@SuppressLint("StaticFieldLeak")
object Logger {

    private var logFile: File? = null
    /**
     * SimpleDateFormat is not thread-safe, so every format call is wrapped in synchronized on this
     * instance.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private var context: Context? = null
    private var isLoggingEnabled: Boolean = false
    private const val LOG_DIR_NAME = "app_log"

    fun init(context: Context, isLoggingEnabled: Boolean = false) {
        // Only the application context is kept, so no Activity passed in is held by this object.
        this.context = context.applicationContext
        this.isLoggingEnabled = isLoggingEnabled
        if (isLoggingEnabled) {
            initLogFile()
        }
    }

    private fun initLogFile() {
        val context = this.context ?: return
        val logDir = File(context.filesDir, LOG_DIR_NAME)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        // The file name is the app_name string resource with a .log suffix.
        logFile = File(logDir, "${context.getString(R.string.app_name)}.log")
    }

    // 封装日志方法
    fun v(tag: String, msg: String) {
        writeLogToFile("VERBOSE", tag, msg)
        Log.v(tag, msg)
    }

    fun i(tag: String, msg: String) {
        writeLogToFile("INFO", tag, msg)
        Log.i(tag, msg)
    }

    fun d(tag: String, msg: String) {
        writeLogToFile("DEBUG", tag, msg)
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        writeLogToFile("WARN", tag, msg)
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        writeLogToFile("ERROR", tag, msg)
        Log.e(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable) {
        // The file gets the stack trace appended to the message, while Log.e receives the
        // throwable itself.
        writeLogToFile("ERROR", tag, "$msg\n${Log.getStackTraceString(throwable)}")
        Log.e(tag, msg, throwable)
    }

    private fun writeLogToFile(level: String, tag: String, msg: String) {
        val file = logFile
        if (isLoggingEnabled && file != null) {
            try {
                val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
                val logEntry = "[$timestamp] [$level] [$tag] $msg\n"
                // Append mode, with each entry opening and closing its own writer.
                FileWriter(file, true).use { it.write(logEntry); it.flush() }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun clearLog() {
        logFile?.let { file ->
            if (file.exists()) {
                try {
                    // Reopening without append truncates the file, and this does not check
                    // isLoggingEnabled.
                    FileWriter(file, false).use { it.write(""); it.flush() }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * An empty string means no log file was set up.
     */
    fun getLogFilePath(): String = logFile?.absolutePath ?: ""
    fun logFileExists(): Boolean = logFile?.exists() == true
    fun getLogFileSize(): Long {
        val file = logFile
        return if (file != null && file.exists()) file.length() else 0L
    }
}
