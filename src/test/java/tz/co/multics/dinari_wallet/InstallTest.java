/*
 * Robolectric tests that start from the state left by a finished download. Each test then drives
 * tryInstall, retryPendingInstall and resumeAfterPermission and checks the stored status and
 * session. Committed sessions are observed through the single broadcast that Robolectric's
 * installer sends. The installer's answers are simulated with broadcasts to UpdateResult, and the
 * looper is idled so that they are delivered.
 */
package tz.co.multics.dinari_wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tz.co.multics.dinari_wallet.Fixture.APK;
import static tz.co.multics.dinari_wallet.Fixture.PACKAGE;
import static tz.co.multics.dinari_wallet.Fixture.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.UpdateManager;

/** Jobs 7 and 8: a verified release goes into a PackageInstaller session, and UpdateResult takes the answer. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
   private SharedPreferences prefs;

   @Before
   public void setUp() throws Exception {
      Fixture.reset();
      // Build 41 is installed, and the verified APK already holds the release bytes.
      Fixture.installWallet();
      Files.write(UpdateManager.getVerifiedApkFile(app()).toPath(), APK);
      prefs = UpdateManager.getPrefs(app());
      // The manifest for build 42 is stored with "pending" false and status "ready", as UpdateJob
      // leaves them after a download.
      prefs.edit().putString("manifest", Fixture.manifest("1.4.2", 42, "dinari-wallet-1.4.2.apk"))
            .putBoolean("pending", false).putString("status", "ready").commit();
      // Install permission is granted by default; one test withdraws it.
      shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
   }

   private static void drainExecutor() throws Exception {
      // An empty task waits on the single executor, so everything queued before it has finished
      // when get() returns.
      UpdateManager.submitTask(() -> { }).get();
   }

   /** The result broadcast that the committed session hands to UpdateResult. */
   private static Intent committedResult() {
      // Exactly one broadcast is expected, so a second commit or a stray broadcast fails the test.
      List<Intent> sent = shadowOf(app()).getBroadcastIntents();
      assertEquals(1, sent.size());
      Intent result = sent.get(0);
      assertEquals(PACKAGE + ".UPDATE_RESULT", result.getAction());
      assertEquals(UpdateResult.class.getName(), result.getComponent().getClassName());
      return result;
   }

   @Test
   public void readyReleaseIsInstalledAutomatically() throws Exception {
      // The install is queued on the executor, so the assertions wait for the drain.
      UpdateManager.retryPendingInstall(app());
      drainExecutor();

      assertEquals("installing", prefs.getString("status", ""));
      assertTrue(UpdateManager.installInProgress);
      Intent result = committedResult();
      // The session extra of the broadcast must match the id stored in the preferences.
      assertEquals(prefs.getInt("session", -1), result.getIntExtra("session", -2));
      assertTrue(result.getBooleanExtra("automatic", false));
   }

   @Test
   public void userInstallNeedsInstallRequested() {
      // A non-automatic install is refused until installRequested is set, and the status stays
      // "ready".
      assertFalse(UpdateManager.tryInstall(app(), false));
      assertEquals("ready", prefs.getString("status", ""));

      UpdateManager.installRequested = true;
      assertTrue(UpdateManager.tryInstall(app(), false));
      assertEquals("installing", prefs.getString("status", ""));
      // An install the user asked for must commit with "automatic" false.
      assertFalse(committedResult().getBooleanExtra("automatic", true));
   }

   @Test
   public void withoutPermissionInstallWaitsUntilAllowed() {
      shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
      // Without permission the install waits in "permission_required". resumeAfterPermission keeps
      // that status while permission is still denied.
      assertFalse(UpdateManager.tryInstall(app(), true));
      assertEquals("permission_required", prefs.getString("status", ""));
      UpdateManager.resumeAfterPermission(app());
      assertEquals("permission_required", prefs.getString("status", ""));

      shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
      UpdateManager.resumeAfterPermission(app());
      assertEquals("ready", prefs.getString("status", ""));
   }

   @Test
   public void changedVerifiedApkIsRefused() throws Exception {
      byte[] changed = APK.clone();
      // One changed byte breaks the checksum. The test expects "error", no stored session and no
      // commit broadcast.
      changed[100]++;
      Files.write(UpdateManager.getVerifiedApkFile(app()).toPath(), changed);

      assertFalse(UpdateManager.tryInstall(app(), true));

      assertEquals("error", prefs.getString("status", ""));
      assertFalse(UpdateManager.installInProgress);
      assertFalse(prefs.contains("session"));
      assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
   }

   private void answer(int status, boolean automatic) {
      Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
      // The session id 3 is arbitrary. The confirmation intent lets the pending-user-action path
      // start an activity.
      app().sendBroadcast(new Intent(app(), UpdateResult.class).setAction(PACKAGE + ".UPDATE_RESULT")
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra("session", 3)
            .putExtra("automatic", automatic).putExtra(Intent.EXTRA_INTENT, confirm));
      // Delivers the broadcast, which is posted to the main looper.
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void pendingUserActionAsksOnceForAnAutomaticBuild() throws Exception {
      answer(PackageInstaller.STATUS_PENDING_USER_ACTION, true);

      Intent started = shadowOf(app()).getNextStartedActivity();
      assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
      assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
      // 42 is the buildNumber of the stored manifest.
      assertEquals(42, prefs.getLong("confirmationBuild", -1));

      // The build was already put to the user once. The automatic retry is expected to create no
      // session and to leave the status at "ready".
      UpdateManager.retryPendingInstall(app());
      drainExecutor();
      assertEquals("ready", prefs.getString("status", ""));
      assertFalse(prefs.contains("session"));
   }

   @Test
   public void successAndFailureEndTheSession() {
      prefs.edit().putInt("session", 3).commit();
      answer(PackageInstaller.STATUS_SUCCESS, true);
      assertFalse(prefs.contains("session"));
      assertEquals("idle", prefs.getString("status", ""));

      prefs.edit().putInt("session", 3).commit();
      // Set beforehand so that the assertion shows a failure answer clears it.
      UpdateManager.installInProgress = true;
      answer(PackageInstaller.STATUS_FAILURE, false);
      assertFalse(prefs.contains("session"));
      assertFalse(UpdateManager.installInProgress);
      assertEquals("error", prefs.getString("status", ""));
   }
}
