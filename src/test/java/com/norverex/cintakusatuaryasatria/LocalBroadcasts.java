/*
 * Test helper that collects local broadcasts into a list supplied by the caller, so tests can
 * assert on what a service announced.
 */
package com.norverex.cintakusatuaryasatria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

final class LocalBroadcasts {
    private LocalBroadcasts() {
    }

    // adds each local broadcast prefix + name (CATEGORY_DEFAULT) to received
    static void record(Context context, final List<Intent> received, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // A filter with categories still matches intents that carry none, and adding
        // CATEGORY_DEFAULT also lets through intents that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so entries appear only after
                // that looper has run.
                received.add(intent);
            }
        }, filter);
    }
}
