/*
 * Robolectric tests that run UpdateJob against a local UpdateServer serving a temporary folder
 * over HTTPS. Each test writes manifest.json and the APK into the folder, runs the job through
 * onStartJob and waits for the executor. It then checks the stored preferences, the partial and
 * verified files and the pending jobs. Automatic install is turned off in setup, so each run ends
 * at the download status.
 */
package tz.co.multics.dinari_wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tz.co.multics.dinari_wallet.Fixture.APK;
import static tz.co.multics.dinari_wallet.Fixture.app;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.UpdateServer;
import unnamed.UpdateManager;

/** Jobs 2 and 3: UpdateJob checks and downloads from the stub update server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
   private File folder;
   private UpdateServer server;
   private SharedPreferences prefs;

   @Before
   public void setUp() throws Exception {
      Fixture.reset();
      Fixture.installWallet();
      // An unmetered network by default keeps wifiOnly from deferring the download.
      Fixture.network(true);
      folder = Files.createTempDirectory("releases").toFile();
      // The server reads files on each request. A later serve() call therefore replaces what the
      // next job downloads.
      serve("dinari-wallet-1.4.2.apk", APK);
      // Port 443 matches the https URL that UpdateJob fetches.
      server = new UpdateServer(folder, new File("target/stubs/updates.jks"), "changeit", 443);
      prefs = UpdateManager.getPrefs(app());
      // The automatic install that follows "ready" is tested with the installer.
      prefs.edit().putBoolean("autoInstall", false).commit();
   }

   @After
   public void tearDown() {
      // Stopping the server frees port 443 for the next test's server.
      server.stop();
   }

   private void serve(String name, byte[] bytes) throws Exception {
      Files.write(new File(folder, name).toPath(), bytes);
   }

   private void release(String version, long build, String file) throws Exception {
      serve("manifest.json", Fixture.manifest(version, build, file).getBytes(StandardCharsets.UTF_8));
   }

   /** Starts UpdateJob as JobScheduler does and waits for its work on the single executor. */
   private UpdateJob runJob(int jobId) throws Exception {
      UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
      // The parameters carry only the job id and empty extras.
      JobParameters params = new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(), null, 0,
            false, false, false, null, null, null);
      // true means the work continues on the executor, and the wait on the next line depends on
      // that.
      assertTrue(job.onStartJob(params));
      // An empty task on the single executor returns only after the queued check has finished.
      UpdateManager.submitTask(() -> { }).get();
      return job;
   }

   @Test
   public void newReleaseIsDownloadedVerifiedAndReady() throws Exception {
      release("1.4.2", 42, "dinari-wallet-1.4.2.apk");

      UpdateJob job = runJob(48121);

      assertArrayEquals(APK, Files.readAllBytes(UpdateManager.getVerifiedApkFile(app()).toPath()));
      assertEquals("ready", prefs.getString("status", ""));
      assertEquals("1.4.2", prefs.getString("version", null));
      assertEquals(APK.length, prefs.getLong("bytes", 0));
      assertEquals(Fixture.manifest("1.4.2", 42, "dinari-wallet-1.4.2.apk"), prefs.getString("manifest", null));
      assertTrue(prefs.getLong("lastChecked", 0) > 0);
      assertFalse(prefs.getBoolean("pending", true));
      // The counter must be back at 0 after a successful download.
      assertEquals(0, UpdateManager.activeDownloads);
      assertTrue(shadowOf(job).getIsJobFinished());
   }

   @Test
   public void downloadResumesFromPartWithRangeRequest() throws Exception {
      release("1.4.2", 42, "dinari-wallet-1.4.2.apk");
      // APK holds 150000 bytes, so half is 75000. The job should ask for "bytes=75000-" and append
      // only bytes 75000 to 149999.
      int half = APK.length / 2;
      Files.write(Fixture.partFile().toPath(), Arrays.copyOf(APK, half));
      // The server's first half differs, so only a resumed download yields the expected checksum.
      byte[] served = APK.clone();
      Arrays.fill(served, 0, half, (byte) 0);
      serve("dinari-wallet-1.4.2.apk", served);

      // 48122 is the check-now job. Resuming does not depend on which job runs the check.
      runJob(48122);

      assertEquals("ready", prefs.getString("status", ""));
      assertArrayEquals(APK, Files.readAllBytes(UpdateManager.getVerifiedApkFile(app()).toPath()));
   }

   @Test
   public void releaseNotNewerGivesIdle() throws Exception {
      // Build 41 equals the installed build, so the job stops at "idle". The manifest is still
      // stored, and no APK is written.
      release("1.4.1", 41, "dinari-wallet-1.4.1.apk");

      runJob(48121);

      assertEquals("idle", prefs.getString("status", ""));
      assertEquals("1.4.1", prefs.getString("version", null));
      assertFalse(UpdateManager.getVerifiedApkFile(app()).exists());
   }

   @Test
   public void refusedManifestOrChecksumMismatchGivesError() throws Exception {
      // The test expects the file name "wallet.apk" to be refused before anything is stored or
      // downloaded.
      release("1.4.2", 42, "wallet.apk");
      runJob(48121);
      assertEquals("error", prefs.getString("status", ""));
      assertFalse(prefs.contains("manifest"));
      // Counts the files in the download folder after the refusal; the test expects it to be
      // empty.
      assertEquals(0, Fixture.partFile().getParentFile().list().length);

      release("1.4.2", 42, "dinari-wallet-1.4.2.apk");
      byte[] corrupt = APK.clone();
      // One changed byte makes the checksum differ. The test expects both the partial and the
      // verified file to be removed.
      corrupt[7]++;
      serve("dinari-wallet-1.4.2.apk", corrupt);
      runJob(48121);
      assertEquals("error", prefs.getString("status", ""));
      assertFalse(Fixture.partFile().exists());
      assertFalse(UpdateManager.getVerifiedApkFile(app()).exists());
   }

   @Test
   public void wifiOnlyOnMeteredNetworkDefersToJob48123() throws Exception {
      release("1.4.2", 42, "dinari-wallet-1.4.2.apk");
      Fixture.network(false);

      runJob(48121);

      // On a metered network the job only schedules job 48123 and downloads nothing.
      assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(48123));
      assertFalse(UpdateManager.getVerifiedApkFile(app()).exists());

      Fixture.network(true);
      // Once the network is unmetered, the deferred job downloads the release and reaches "ready".
      runJob(48123);
      assertEquals("ready", prefs.getString("status", ""));
      assertArrayEquals(APK, Files.readAllBytes(UpdateManager.getVerifiedApkFile(app()).toPath()));
   }
}
