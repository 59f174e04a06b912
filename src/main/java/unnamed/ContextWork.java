/*
 * A queued task that calls tryInstall as an automatic install and ignores its boolean result.
 */
package unnamed;

import android.content.Context;

/**
 * The automatic install queued by retryPendingInstall.
 */
public final class ContextWork implements Work {
   /**
    * Held until the task runs, which is later and on the executor thread.
    */
   private final Context context;

   public ContextWork(Context context) {
      this.context = context;
   }

   @Override
   public void run() {
      UpdateManager.tryInstall(context, true);
   }
}
