package com.miterix.run_tracker

/**
 * Stopwatch that tracks elapsed time using epoch timestamps (System.currentTimeMillis),
 * so its state can be restored with setElapsed after the process is recreated.
 */
class Stopwatch {
    private var startTime: Long = 0L
    /**
     * Holds time from finished runs; startTime matters only while running.
     */
    private var accumulated: Long = 0L
    private var running = false

    fun start() {
        // Calling start while running is ignored, so the current run's start time is kept.
        if (!running) {
            startTime = System.currentTimeMillis()
            running = true
        }
    }

    fun stop() {
        if (running) {
            accumulated += System.currentTimeMillis() - startTime
            running = false
        }
    }

    fun reset() {
        startTime = 0L
        accumulated = 0L
        running = false
    }

    /**
     * This uses wall-clock time, so changing the device clock shifts the result, possibly below
     * accumulated.
     */
    fun elapsed(): Long = if (running) {
        accumulated + (System.currentTimeMillis() - startTime)
    } else {
        accumulated
    }

    val isRunning: Boolean get() = running

    /** Restore from persisted state (e.g. after process death). */
    fun setElapsed(accMs: Long, running: Boolean) {
        accumulated = accMs
        this.running = running
        // When restored as running, timing resumes from now, so the gap between saving and
        // restoring is not counted.
        startTime = if (running) System.currentTimeMillis() else 0L
    }
}
