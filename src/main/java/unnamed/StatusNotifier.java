package unnamed;

import android.content.Context;

/**
 * Posted to the main thread after each status change; hands the snapshot to the listener.
 */
public final class StatusNotifier implements Runnable {
   private final Context context;

   public StatusNotifier(Context context) {
      this.context = context;
   }

   @Override
   public void run() {
      UpdateStateListener current = UpdateManager.listener;
      if (current != null) {
         current.onStatus(UpdateManager.status(context));
      }
   }
}
