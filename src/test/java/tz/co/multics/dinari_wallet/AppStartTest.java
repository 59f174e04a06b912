/*
 * Robolectric tests that start MainActivity over preference states prepared by hand and check
 * which jobs are scheduled and which status is stored afterwards. Each test resets UpdateManager's
 * static fields, then reads the updater's preferences and the JobScheduler directly. Further tests
 * cover applySettings and status delivery to a listener.
 */
package tz.co.multics.dinari_wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tz.co.multics.dinari_wallet.Fixture.app;

import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.UpdateManager;

/** Jobs 1, 4, 5 and 6: the app's start, check now, settings and status. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
   private SharedPreferences prefs;
   private JobScheduler scheduler;

   @Before
   public void setUp() {
      // UpdateManager keeps static flags that survive between tests in one JVM, so they are
      // cleared first.
      Fixture.reset();
      prefs = UpdateManager.getPrefs(app());
      scheduler = app().getSystemService(JobScheduler.class);
   }

   @Test
   public void firstStartSchedulesPeriodicJobAndCheckNow() {
      // Nothing is stored yet, including no lastChecked. The test expects both the periodic job
      // and the check-now job, with status "checking".
      Robolectric.buildActivity(MainActivity.class).setup();

      assertNotNull(scheduler.getPendingJob(48121));
      assertNotNull(scheduler.getPendingJob(48122));
      assertEquals("checking", prefs.getString("status", ""));
   }

   @Test
   public void startKeepsActiveSessionAndPausesInterruptedDownload() throws Exception {
      // Mode 1 is PackageInstaller's full install. The created session stays active, so the start
      // should treat the install as still running.
      int session = app().getPackageManager().getPackageInstaller()
            .createSession(new PackageInstaller.SessionParams(1));
      // A lastChecked value is stored here and in later tests. In this test the start then
      // schedules no check-now job, as asserted below.
      prefs.edit().putInt("session", session).putString("status", "downloading").putLong("lastChecked", 5).commit();

      Robolectric.buildActivity(MainActivity.class).setup();

      assertTrue(UpdateManager.installInProgress);
      // A stored "downloading" status found at start is expected to become "paused".
      assertEquals("paused", prefs.getString("status", ""));
      assertNotNull(scheduler.getPendingJob(48121));
      assertNull(scheduler.getPendingJob(48122));
   }

   @Test
   public void startAbandonsInactiveSessionAndResetsLostInstall() throws Exception {
      PackageInstaller installer = app().getPackageManager().getPackageInstaller();
      int session = installer.createSession(new PackageInstaller.SessionParams(1));
      // Marks the shadowed session as no longer active, so the start should abandon it.
      installer.getSessionInfo(session).active = false;
      prefs.edit().putInt("session", session).putString("status", "installing").putLong("lastChecked", 5).commit();

      Robolectric.buildActivity(MainActivity.class).setup();

      assertNull(installer.getSessionInfo(session));
      assertFalse(prefs.contains("session"));
      // The test expects "ready" once the inactive session is abandoned.
      assertEquals("ready", prefs.getString("status", ""));

      // Id 9999 was never created by the installer. The test expects the stored id to be dropped
      // and the status to fall back to "idle".
      prefs.edit().putInt("session", 9999).putString("status", "installing").commit();
      Robolectric.buildActivity(MainActivity.class).setup();
      assertFalse(prefs.contains("session"));
      assertEquals("idle", prefs.getString("status", ""));
   }

   @Test
   public void startWithUpdatesDisabledCancelsAllJobs() {
      // Both kinds of job are pending before the start, so the assertion shows that disabling
      // updates cancels them all.
      UpdateManager.scheduleUpdateCheck(app());
      UpdateManager.scheduleUnmeteredInstall(app());
      prefs.edit().putBoolean("enabled", false).putLong("lastChecked", 5).commit();

      Robolectric.buildActivity(MainActivity.class).setup();

      assertTrue(scheduler.getAllPendingJobs().isEmpty());
   }

   @Test
   public void startTurnsPermissionRequiredBackIntoReady() {
      prefs.edit().putString("status", "permission_required").putLong("lastChecked", 5).commit();
      // Install permission is granted, so "permission_required" is expected to turn back into
      // "ready".
      shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);

      Robolectric.buildActivity(MainActivity.class).setup();

      assertEquals("ready", prefs.getString("status", ""));
   }

   @Test
   public void applySettingsStoresOnlyBooleansOfKnownKeys() {
      Map<String, Object> values = new HashMap<>();
      // The string "false" is not a Boolean, so "enabled" is not stored. The unknown key "other"
      // is dropped as well.
      values.put("enabled", "false");
      values.put("wifiOnly", false);
      values.put("autoInstall", false);
      values.put("other", true);

      UpdateManager.applySettings(app(), values);

      assertFalse(prefs.contains("enabled"));
      assertFalse(prefs.getBoolean("wifiOnly", true));
      assertFalse(prefs.getBoolean("autoInstall", true));
      assertFalse(prefs.contains("other"));
      assertNotNull(scheduler.getPendingJob(48121));
      // Setting wifiOnly to false is expected to ask for an immediate check. The next test shows
      // that wifiOnly true does not.
      assertNotNull(scheduler.getPendingJob(48122));
      assertEquals("checking", prefs.getString("status", ""));
   }

   @Test
   public void applySettingsWithoutWifiOnlyFalseDoesNotCheck() {
      UpdateManager.applySettings(app(), Map.of("wifiOnly", true));

      assertNull(scheduler.getPendingJob(48122));
   }

   @Test
   public void listenerReceivesStatusOnMainLooper() {
      List<Map> received = new ArrayList<>();
      UpdateManager.listener = received::add;

      // The status is posted to the main looper, so the listener has received nothing until the
      // looper is idled.
      UpdateManager.setStatus(app(), "ready");
      assertTrue(received.isEmpty());
      shadowOf(Looper.getMainLooper()).idle();

      assertEquals(1, received.size());
      Map status = received.get(0);
      // The snapshot holds 11 entries, including the installed version name and build.
      assertEquals(11, status.size());
      assertEquals("ready", status.get("status"));
      assertEquals("1.4.1", status.get("installedVersion"));
      assertEquals(41L, status.get("installedBuild"));
   }
}
