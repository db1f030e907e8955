package com.jaltaria.rcloud.toolkit

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 播放时长统计器
 *
 * Counts how much of the track has been played: while tracking is on and the player reports
 * playing, elapsed clock time is multiplied by the playback speed and added up. Seeks and pauses
 * add nothing. While playing, listeners get the running total once a second on the main thread.
 */
class MusicPlaytimeTracker private constructor(context: Context) {

    interface PlaytimeListener {
        /**
         * accumulatedTimeMs is the total since the last reset; intervalTimeMs is the part added
         * since the previous update, in milliseconds, as text.
         */
        fun onPlaytimeUpdated(accumulatedTimeMs: Long, intervalTimeMs: String)
        fun onTrackingStateChanged(isTracking: Boolean)
    }

    companion object {
        private const val UPDATE_INTERVAL_MS = 1000L

        @Volatile
        private var instance: MusicPlaytimeTracker? = null

        fun getInstance(context: Context): MusicPlaytimeTracker {
            return instance ?: synchronized(this) {
                instance ?: MusicPlaytimeTracker(context.applicationContext).also { instance = it }
            }
        }
    }

    private val handler = Handler(context.mainLooper)
    private val listeners = CopyOnWriteArrayList<PlaytimeListener>()
    private val lock = Any()

    var isTracking: Boolean = false
        private set

    private var isPlaying = false
    private var playbackSpeed = 1.0f

    private var accumulatedMs = 0L
    // Start of the running segment (elapsedRealtime), or 0 when nothing is being counted.
    private var segmentStartMs = 0L
    // Part of accumulatedMs already announced to listeners.
    private var lastNotifiedMs = 0L

    private val updateRunnable = object : Runnable {
        override fun run() {
            if (!isTracking || !isPlaying) return
            flushSegment()
            notifyPlaytime()
            handler.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    fun addListener(listener: PlaytimeListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: PlaytimeListener) {
        listeners.remove(listener)
    }

    fun startTracking() {
        if (isTracking) return
        isTracking = true
        synchronized(lock) {
            segmentStartMs = if (isPlaying) SystemClock.elapsedRealtime() else 0L
        }
        listeners.forEach { it.onTrackingStateChanged(true) }
        scheduleUpdates()
    }

    fun stopTracking() {
        if (!isTracking) return
        // Time up to now still counts.
        flushSegment()
        isTracking = false
        synchronized(lock) { segmentStartMs = 0L }
        handler.removeCallbacks(updateRunnable)
        listeners.forEach { it.onTrackingStateChanged(false) }
    }

    /**
     * The running segment is closed at the old speed before the new state applies, so a speed
     * change only affects time after it. The position is where playback stands now; time is
     * counted by the clock, so a jump in position adds nothing.
     */
    fun updatePlaybackState(isPlaying: Boolean, playbackSpeed: Float, currentPositionMs: Long) {
        flushSegment()
        synchronized(lock) {
            this.isPlaying = isPlaying
            this.playbackSpeed = playbackSpeed
            segmentStartMs = if (isTracking && isPlaying) SystemClock.elapsedRealtime() else 0L
        }
        if (isTracking && isPlaying) {
            scheduleUpdates()
        } else {
            handler.removeCallbacks(updateRunnable)
        }
    }

    /**
     * Sets the total back to 0 and keeps the tracking and playing state. With notifyListeners,
     * listeners are told about the zero total right away.
     */
    fun resetPlaytime(notifyListeners: Boolean = false) {
        synchronized(lock) {
            accumulatedMs = 0L
            lastNotifiedMs = 0L
            segmentStartMs = if (isTracking && isPlaying) SystemClock.elapsedRealtime() else 0L
        }
        if (notifyListeners) {
            listeners.forEach { it.onPlaytimeUpdated(0L, "0") }
        }
    }

    fun getAccumulatedPlaytimeMs(): Long = synchronized(lock) {
        accumulatedMs + runningSegmentMs(SystemClock.elapsedRealtime())
    }

    fun getAccumulatedPlaytimeSeconds(): Long = getAccumulatedPlaytimeMs() / 1000

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    fun getFormattedPlaytime(): String {
        val totalSeconds = getAccumulatedPlaytimeSeconds()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Stops counting and drops all listeners and the shared instance; the next getInstance starts
     * from zero.
     */
    fun release() {
        handler.removeCallbacks(updateRunnable)
        synchronized(lock) {
            isTracking = false
            isPlaying = false
            segmentStartMs = 0L
        }
        listeners.clear()
        synchronized(Companion) {
            if (instance === this) instance = null
        }
    }

    private fun scheduleUpdates() {
        handler.removeCallbacks(updateRunnable)
        if (isTracking && isPlaying) {
            handler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS)
        }
    }

    private fun runningSegmentMs(now: Long): Long {
        if (segmentStartMs == 0L) return 0L
        return ((now - segmentStartMs) * playbackSpeed).toLong().coerceAtLeast(0L)
    }

    private fun flushSegment() {
        synchronized(lock) {
            if (segmentStartMs == 0L) return
            val now = SystemClock.elapsedRealtime()
            accumulatedMs += runningSegmentMs(now)
            segmentStartMs = now
        }
    }

    private fun notifyPlaytime() {
        val total: Long
        val interval: Long
        synchronized(lock) {
            total = accumulatedMs
            interval = total - lastNotifiedMs
            lastNotifiedMs = total
        }
        listeners.forEach { it.onPlaytimeUpdated(total, interval.toString()) }
    }
}
