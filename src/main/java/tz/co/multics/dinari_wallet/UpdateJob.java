/*
 * Runs each update job on UpdateManager's executor instead of the main thread. The job reads the
 * manifest, stores it in the updater's preferences and compares its build with the installed one.
 * If the build is newer and still pending, the job downloads it and moves the status to "ready",
 * unless a metered network defers the download. The preferences flag "pending" ties these steps
 * together across runs. It is set when a new version name appears and cleared only after a
 * download completes. A same-version manifest therefore never triggers a second download.
 */
package tz.co.multics.dinari_wallet;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import unnamed.ReleaseManifest;
import unnamed.UpdateLog;
import unnamed.UpdateManager;

/**
 * Runs jobs 48121 (periodic), 48122 (check now) and 48123 (deferred to an unmetered network):
 * fetches the release manifest, stores it and downloads a newer build.
 */
public class UpdateJob extends JobService {
   @Override
   public boolean onStartJob(JobParameters params) {
      // submitTask queues the work so that the network and file I/O run off the main thread.
      UpdateManager.submitTask(() -> {
         try {
            check();
         } catch (InterruptedException e) {
            // An interrupted check, such as a download that was cut short, is reported as "paused"
            // rather than "error".
            UpdateManager.setStatus(this, "paused");
         } catch (Exception e) {
            UpdateLog.error("Update check failed: " + e);
            UpdateManager.setStatus(this, "error");
         } finally {
            // jobFinished is in finally, so the scheduler is released on every outcome. The false
            // argument means a failed run is not rescheduled and waits for the next periodic or
            // requested job.
            jobFinished(params, false);
         }
      });
      // Returning true tells JobScheduler that the work goes on after this method returns, which
      // is why jobFinished must be called later.
      return true;
   }

   @Override
   public boolean onStopJob(JobParameters params) {
      // False means a job stopped by the system is not rescheduled.
      return false;
   }

   private void check() throws Exception {
      String json = fetch("https://updates.example/wallet/manifest.json");
      ReleaseManifest manifest = UpdateManager.parseManifest(this, json);
      if (manifest == null) {
         throw new IllegalStateException("Invalid release manifest");
      }
      SharedPreferences prefs = UpdateManager.getPrefs(this);
      SharedPreferences.Editor editor = prefs.edit();
      // Example: stored "1.4.1" and manifest "1.4.2" mark the release pending. A second check of
      // "1.4.2" after its download leaves "pending" false.
      if (!manifest.version.equals(prefs.getString("version", null))) {
         editor.putBoolean("pending", true);
      }
      editor.putLong("lastChecked", System.currentTimeMillis()).putString("manifest", json)
            .putString("version", manifest.version).putLong("bytes", manifest.bytes).commit();

      long installed = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
      // commit() is synchronous, so this read sees the flag written above. With no flag stored,
      // the default of true counts the release as pending. Example: manifest build 41 against
      // installed 41 gives "idle".
      if (manifest.buildNumber <= installed || !prefs.getBoolean("pending", true)) {
         UpdateManager.setStatus(this, "idle");
         return;
      }
      // wifiOnly defaults to true. On a metered network the download is handed to job 48123 and
      // "pending" stays true, so that job downloads it.
      if (prefs.getBoolean("wifiOnly", true) && !UpdateManager.isUnmeteredNetwork(this)) {
         UpdateManager.scheduleUnmeteredInstall(this);
         return;
      }
      // The counter is shared with other threads, so it changes only under UpdateManager.lock. The
      // finally block lowers it again even when the download throws.
      synchronized (UpdateManager.lock) {
         UpdateManager.activeDownloads++;
      }
      try {
         UpdateManager.setStatus(this, "downloading");
         UpdateManager.downloadUpdate(this, manifest);
      } finally {
         synchronized (UpdateManager.lock) {
            UpdateManager.activeDownloads--;
         }
      }
      // This is reached only if downloadUpdate returned normally. A failed download keeps
      // "pending" true, so the next check tries again.
      prefs.edit().putBoolean("pending", false).commit();
      UpdateManager.setStatus(this, "ready");
      UpdateManager.retryPendingInstall(this);
   }

   private static String fetch(String url) throws IOException {
      HttpsURLConnection connection = UpdateManager.openConnection(url);
      try {
         // Any code other than 200 fails the check, and the caller then sets the status to
         // "error".
         if (connection.getResponseCode() != 200) {
            throw new IOException("Manifest request failed: " + connection.getResponseCode());
         }
         try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
         }
      } finally {
         connection.disconnect();
      }
   }
}
