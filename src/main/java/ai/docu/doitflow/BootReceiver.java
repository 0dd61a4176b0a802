/*
 * On broadcast, clears the collecting flag, posts overlay recovery when it is enabled, then
 * reschedules stored tasks and restores chat sync on a background thread.
 */
package ai.docu.doitflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        Prefs.setCollecting(c, false);
        if (Prefs.get(c).getBoolean("overlay_enabled", false))
            FlowOverlayService.postRecovery(c);
        Context app = c.getApplicationContext();
        // goAsync keeps the broadcast alive until finish(), which the finally block calls even
        // when restoring fails, since errors are swallowed.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                new TaskStore(app).reschedule();
                ChatSync.restore(app);
            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        }, "DoitRestoreReminders").start();
    }
}
