/*
 * Writes the updater's error and warning messages to the Android log under one fixed tag.
 */
package unnamed;

import android.util.Log;

public final class UpdateLog {
   private static final String TAG = "DinariUpdater";

   private UpdateLog() {
   }

   public static void error(String message) {
      Log.e(TAG, message);
   }

   public static void warn(String message) {
      Log.w(TAG, message);
   }
}
