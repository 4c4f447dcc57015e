/*
 * Drives a periodic wake-up. startAlarm registers a repeating alarm that broadcasts back to this
 * same receiver, and onReceive then starts BtGwService with the TIMER_START_CYCLE action.
 * cancelAlarm rebuilds an equal PendingIntent (same component, request code 0) so AlarmManager can
 * match and remove the scheduled alarm.
 */
package com.beltetec.ioliving;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltetec.ioliving.common.Log2;

public class TimerHandler extends BroadcastReceiver {

    public void startAlarm(Context context) {
        Log2.info("BtGw-th", "setInterval()");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This intent matches the one in cancelAlarm. With FLAG_UPDATE_CURRENT, a repeated
        // startAlarm reuses the same PendingIntent, so the new schedule replaces the old one
        // instead of adding a second alarm.
        Intent intent = new Intent(context, TimerHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // repeat every 4 minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 240000,
                240000, pendingIntent);
    }

    public void cancelAlarm(Context context){
        Log2.verbose("BtGw-th", "cancelAlarm()");
        Intent intent = new Intent(context, TimerHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Each alarm tick starts the service with an action string, so BtGwService can tell a timer
     * cycle apart from other starts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.verbose("BtGw-th", "onReceive()");
        try {
            Intent serviceIntent = new Intent(context, BtGwService.class);
            serviceIntent.setAction("ioliving.intent.action.TIMER_START_CYCLE");
            context.startService(serviceIntent);
        } catch (Exception e) {
            Log2.verbose("BtGw-th", "timerHandler exception: " + e.toString());
        }
    }
}
