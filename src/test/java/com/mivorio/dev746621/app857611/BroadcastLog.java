/*
 * Records intents sent through the support library's local broadcast manager for the chosen
 * actions, so tests can wait for them and inspect them in arrival order. The constructor registers
 * at once, so only broadcasts sent after construction are recorded. await runs the main looper
 * between checks, because that is where local broadcasts are delivered.
 */
package com.mivorio.dev746621.app857611;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions, running the main looper while it waits. */
final class BroadcastLog extends BroadcastReceiver {
    /**
     * Copy-on-write, so the list can be read while another thread adds to it; it keeps arrival
     * order.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    BroadcastLog(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category lets broadcasts that carry it match as well; broadcasts with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits up to 20 s for the n-th (1-based) broadcast of the action. */
    Intent await(String action, int n) {
        // Returns as soon as n matches exist (with n = 2 it returns the second). After 20 s it
        // fails, listing the short names of everything received.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> matching = all(action);
            if (matching.size() >= n) {
                return matching.get(n - 1);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no broadcast " + action + " #" + n + " in " + actions());
    }

    Intent await(String action) {
        return await(action, 1);
    }

    List<Intent> all(String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                matching.add(intent);
            }
        }
        return matching;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the text after the last dot, so a downloaded broadcast reads
            // "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
