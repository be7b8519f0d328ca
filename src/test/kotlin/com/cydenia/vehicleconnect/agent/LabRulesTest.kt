/*
 * Tests the laboratory rules as plain functions. They cover when the gear lets a capture start or
 * forces it to stop, how a gap between clocks becomes sleep and wake events, what history
 * retention keeps, how the E1 result is decided, and that the journal survives a process restart.
 * Only the journal test touches app state, and it waits for the write before restarting and
 * reading back.
 */
package com.cydenia.vehicleconnect.agent

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cydenia.vehicleconnect.agent.Screens.until
import com.cydenia.vehicleconnect.agent.lab.CameraCode
import com.cydenia.vehicleconnect.agent.lab.E1Result
import com.cydenia.vehicleconnect.agent.lab.LabEvent
import com.cydenia.vehicleconnect.agent.lab.LabEventType
import com.cydenia.vehicleconnect.agent.lab.LabGear
import com.cydenia.vehicleconnect.agent.lab.LabHistory
import com.cydenia.vehicleconnect.agent.lab.LabIgnition
import com.cydenia.vehicleconnect.agent.lab.LabJournal
import com.cydenia.vehicleconnect.agent.lab.PowerClocks
import com.cydenia.vehicleconnect.agent.lab.canStart
import com.cydenia.vehicleconnect.agent.lab.captureAbort
import com.cydenia.vehicleconnect.agent.lab.suspensionEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LabRulesTest {
    /**
     * Milliseconds in a day, 86 400 000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun captureNeedsParkOrAManualParkAndStopsInReverse() {
        assertTrue(LabGear.PARK.canStart(false))
        // UNKNOWN needs the flag, while OTHER is refused even with it.
        assertTrue(LabGear.UNKNOWN.canStart(true))
        assertFalse(LabGear.UNKNOWN.canStart(false))
        assertFalse(LabGear.OTHER.canStart(true))
        assertEquals(CameraCode.REVERSE, LabGear.REVERSE.captureAbort(true))
        assertEquals(CameraCode.PARK_REQUIRED, LabGear.OTHER.captureAbort(true))
        // An unknown gear does not abort a running capture; only reverse and other gears do.
        assertNull(LabGear.UNKNOWN.captureAbort(true))
    }

    @Test
    fun suspensionIsReportedForAGapOfAMinuteOnce() {
        val before = PowerClocks(wall = 1_000_000, elapsed = 10_000, uptime = 10_000)
        // Wall and elapsed both advance 300 000 ms but uptime only 30 000, so 270 000 ms were
        // spent suspended. SLEEP is placed at 1 000 000 + 30 000 = 1 030 000 and WAKE at the later
        // wall time, and the false and OFF passed in become the wake's interactive flag and
        // ignition.
        val after = PowerClocks(wall = 1_300_000, elapsed = 310_000, uptime = 40_000)
        val events = suspensionEvents(before, after, false, LabIgnition.OFF)
        assertEquals(listOf(LabEvent(LabEventType.SLEEP, 1_030_000, true), LabEvent(LabEventType.WAKE, 1_300_000, true, false, LabIgnition.OFF)), events)
        // Equal elapsed and uptime gains leave no gap, so the same suspension is not reported
        // again.
        assertTrue(suspensionEvents(after, after.copy(wall = 1_330_000, elapsed = 340_000, uptime = 70_000), true, LabIgnition.ON).isEmpty())
        // Uptime going backwards yields no events.
        assertTrue(suspensionEvents(before, after.copy(uptime = 9_000), true, LabIgnition.ON).isEmpty())
        // A 59 999 ms gap is just under the minute and is ignored.
        assertTrue(suspensionEvents(before, before.copy(elapsed = 69_999), true, LabIgnition.ON).isEmpty())
    }

    @Test
    fun historyKeepsFourteenDaysAndFiveHundredEvents() {
        val now = 100 * day
        val old = LabEvent(LabEventType.BOOT, now - 14 * day - 1)
        val edge = LabEvent(LabEventType.BOOT, now - 14 * day)
        // With now at day 100, the event 1 ms older than 14 days is dropped, the one exactly 14
        // days old stays, and a preparation 15 days old is cleared to null.
        val retained = LabHistory(listOf(edge, old), preparedAt = now - 15 * day).retained(now)
        assertEquals(LabHistory(listOf(edge), null), retained)
        val many = (600 downTo 1).map { LabEvent(LabEventType.SCREEN_ON, now - it) }
        // 600 events in shuffled order come back as the newest 500, from now - 500 to now - 1,
        // sorted by time.
        assertEquals(many.takeLast(500).sortedBy { it.at }, LabHistory(many.shuffled()).retained(now).events)
    }

    @Test
    fun e1NeedsASleepThenAScreenOffWakeAfterPreparation() {
        fun sleep(at: Long) = LabEvent(LabEventType.SLEEP, at, true)
        fun wake(at: Long, interactive: Boolean?) = LabEvent(LabEventType.WAKE, at, true, interactive)
        // Without a preparation time the result stays Waiting, even with a sleep followed by a
        // screen-off wake.
        assertEquals(E1Result.Waiting, LabHistory(listOf(sleep(1), wake(2, false))).e1Result(10))
        // Prepared at 10, asleep at 15, woken at 20 with the screen off, checked at 30.
        assertEquals(E1Result.ScreenOffWake(20), LabHistory(listOf(sleep(15), wake(20, false)), preparedAt = 10).e1Result(30))
        // A sleep before preparation, a wake with the screen on, or one after now do not count.
        assertEquals(E1Result.NoWake(10, 30), LabHistory(listOf(sleep(5), wake(20, false)), preparedAt = 10).e1Result(30))
        // The screen-off wake at 25 follows the interactive one with no new sleep in between, so
        // it still does not count.
        assertEquals(E1Result.NoWake(10, 30), LabHistory(listOf(sleep(15), wake(20, true), wake(25, false)), preparedAt = 10).e1Result(30))
        assertEquals(E1Result.NoWake(10, 30), LabHistory(listOf(sleep(15), wake(31, false)), preparedAt = 10).e1Result(30))
    }

    @Test
    fun journalFileKeepsEveryFieldAndItsNulls() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val now = System.currentTimeMillis()
        val bare = LabEvent(LabEventType.APP_STARTED, now - 2)
        // Every optional field is set here, against one event left at its defaults, so both values
        // and nulls are checked after reading back.
        val full = LabEvent(LabEventType.CAMERA, now - 1, true, false, LabIgnition.ACC, CameraCode.TIMEOUT, false, 1920, 1080, 10_000)
        LabJournal.get(app).prepare(now - 3)
        LabJournal.get(app).record(bare, full)
        // Waiting for both events keeps the restart from dropping any that were not yet recorded.
        until("written") { LabJournal.get(app).history.value.events.size == 2 }
        TestAgentApplication.restartProcess()
        // After the restart, the journal can only know these events from its file.
        until("read back") { LabJournal.get(app).history.value.events.isNotEmpty() }
        // Timestamps near the real clock keep both events inside the 14-day retention.
        assertEquals(LabHistory(listOf(bare, full), now - 3), LabJournal.get(app).history.value)
    }
}
