/*
 * Handles the status broadcast sent by PackageInstaller for a committed session, and ignores
 * broadcasts with any other action. A request for user confirmation keeps the stored session and
 * only starts the confirmation screen. Success and failure both remove the stored session id.
 * Success leads to "idle"; failure clears UpdateManager.installInProgress and leads to "error".
 */
package tz.co.multics.dinari_wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import unnamed.ReleaseManifest;
import unnamed.UpdateLog;
import unnamed.UpdateManager;

/**
 * Receives the installer's answer for a session committed by tryInstall.
 */
public class UpdateResult extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      if (!(context.getPackageName() + ".UPDATE_RESULT").equals(intent.getAction())) {
         return;
      }
      // A missing status extra defaults to STATUS_FAILURE, so it takes the failure path.
      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
         Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
         if (confirm != null) {
            // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start the installer's confirmation screen.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
         }
         ReleaseManifest manifest = UpdateManager.loadManifest(context);
         // Only automatic installs record the build they asked about. InstallTest expects a later
         // automatic retry of that build to start no new session.
         if (intent.getBooleanExtra("automatic", false) && manifest != null) {
            UpdateManager.getPrefs(context).edit().putLong("confirmationBuild", manifest.buildNumber).commit();
         }
         return;
      }
      // The session is removed before the outcome is checked, so both success and failure end it.
      UpdateManager.getPrefs(context).edit().remove("session").commit();
      if (status == PackageInstaller.STATUS_SUCCESS) {
         UpdateManager.setStatus(context, "idle");
         return;
      }
      UpdateLog.error("Install failed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
      synchronized (UpdateManager.lock) {
         UpdateManager.installInProgress = false;
      }
      UpdateManager.setStatus(context, "error");
   }
}
