/*
 * Reacts to the boot-completed broadcast by scheduling the repeating TimerHandler alarm, because
 * alarms registered with AlarmManager are cleared when the device reboots.
 */
package com.beltetec.ioliving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltetec.ioliving.common.Log2;

public class StartBtgwServiceAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.verbose("BtGw-br", "StartBtgwServiceAtBootReceiver onReceive()");
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
        {
            // schedule the repeating alarm that starts the BtGwService
            TimerHandler timerHandler = new TimerHandler();
            timerHandler.startAlarm(context);
        }
    }
}
