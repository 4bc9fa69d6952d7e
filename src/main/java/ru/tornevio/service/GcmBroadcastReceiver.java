/*
 * Forwards each received push broadcast to GCMIntentService in the same package and keeps the
 * device awake until that service finishes.
 */
package ru.tornevio.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.tornevio.GCMIntentService;

/**
 * Receives the GCM intent and hands it to GCMIntentService while holding a wake lock; the service
 * releases it with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The explicit component sends the same intent, with its extras, only to GCMIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // Marks the broadcast as handled for an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }

}
