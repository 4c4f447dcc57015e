/*
 * Checks the timed side of the service: the repeating alarm must start a timer cycle, and a cycle
 * whose gateway timestamp is over ten minutes old must be ended by that tick. It also checks that
 * the boot broadcast arms the four-minute alarm that targets TimerHandler.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class ScheduleTest extends AppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmTickStartsATimerCycleAndTheWatchdogEndsAJammedOne() {
        loggedIn();
        startService("ioliving.intent.action.MANUAL_START_CYCLE");
        // The cycle, still scanning, started 601 seconds ago
        db.updateGwCommsTimestamp(System.currentTimeMillis() - 601000);
        // Clearing here leaves only the statuses recorded from the alarm tick onward.
        statuses.clear();

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        Intent started = shadowOf(app).peekNextStartedService();
        // The alarm does not run the cycle itself; it starts the service with the timer action.
        assertEquals("ioliving.intent.action.TIMER_START_CYCLE", started.getAction());
        runService();

        assertEquals(List.of(0, 9, 8, 5, 6, 8), statuses);
        startService("ioliving.intent.action.TIMER_START_CYCLE");
        // With the jammed cycle ended, a second timer start appends a run of its own to the list.
        assertEquals(List.of(0, 9, 8, 5, 6, 8, 0, 9, 1), statuses);
    }

    @Test
    public void bootArmsTheFourMinuteAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // A wakeup alarm on wall-clock time, repeating every 240000 ms, four minutes.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(240000, alarm.getIntervalMs());
        assertEquals(TimerHandler.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
