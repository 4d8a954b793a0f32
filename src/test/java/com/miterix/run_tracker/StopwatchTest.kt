package com.miterix.run_tracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StopwatchTest {

    @Test
    fun `elapsed accumulates over runs, resets and restores`() {
        val watch = Stopwatch()
        watch.start()
        Thread.sleep(30)
        watch.stop()
        val first = watch.elapsed()
        assertTrue(first >= 30)
        Thread.sleep(30)
        assertEquals(first, watch.elapsed())

        watch.start()
        Thread.sleep(30)
        watch.stop()
        assertTrue(watch.elapsed() >= first + 30)

        watch.reset()
        assertEquals(0L, watch.elapsed())
        assertFalse(watch.isRunning)

        watch.setElapsed(5_000L, running = false)
        assertEquals(5_000L, watch.elapsed())
        watch.setElapsed(5_000L, running = true)
        Thread.sleep(30)
        assertTrue(watch.isRunning)
        assertTrue(watch.elapsed() in 5_030L..6_000L)
    }
}
