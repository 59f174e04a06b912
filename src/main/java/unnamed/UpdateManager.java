/*
 * Drives a self-update of the installed app. Release details stored as JSON in the
 * "dinari.updates.v1" preferences are parsed and checked. The APK is then downloaded with resume
 * support into a no-backup directory, verified by size, SHA-256, package identity, version and
 * signer fingerprints, and streamed into a PackageInstaller session. Progress is kept as a
 * "status" string in the same preferences, and each setStatus call posts a StatusNotifier to the
 * main thread. Static flags read and written under lock stop an install from overlapping another
 * install or a download, and JobScheduler jobs 48121, 48122 and 48123 run UpdateJob for periodic,
 * immediate and deferred work.
 */
package unnamed;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import tz.co.multics.dinari_wallet.UpdateJob;
import tz.co.multics.dinari_wallet.UpdateResult;

public abstract class UpdateManager {
   /**
    * Read only in tryInstall: a non-silent install proceeds only when this is true, and a silent
    * one is refused while it is true.
    */
   public static boolean installRequested;
   /**
    * A silent install is refused while this is true.
    */
   public static boolean downloadActive;
   /**
    * Any install is refused while this is above zero.
    */
   public static int activeDownloads;
   /**
    * Set under lock when tryInstall claims an install or checkPreviousSession finds an active
    * session; tryInstall clears it only on failure. While it is set, tryInstall returns false.
    */
   public static boolean installInProgress;
   /**
    * When true, checkPreviousSession leaves a stored checking or downloading status unchanged
    * instead of rewriting it to paused.
    */
   public static boolean paused;
   public static UpdateStateListener listener;
   /**
    * A single worker thread, so submitted work runs one task at a time in submission order.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * Guards the install flags and the status rewrite in checkPreviousSession.
    */
   public static final Object lock = new Object();
   public static WeakReference weakContext = new WeakReference<>(null);

   /**
    * The fixed destination of a fully verified download. The directory is created first;
    * downloadUpdate renames into this file and tryInstall reads from it.
    */
   public static File getVerifiedApkFile(Context context) {
      File updateDir = new File(context.getNoBackupFilesDir(), "app-updates");
      updateDir.mkdirs();
      return new File(updateDir, "verified.apk");
   }

   /**
    * Queues ContextWork only when the device is on SDK 31 or later (the same test status reports
    * as silentSupported), the stored status is "ready", and updates are enabled.
    */
   public static void retryPendingInstall(Context context) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && Intrinsics.areEqual(getPrefs(context).getString("status", ""), "ready")
            && getPrefs(context).getBoolean("enabled", true)) {
         ReleaseManifest manifest = loadManifest(context);
         // parseManifest only returns builds above zero, so the default of -1 for
         // "confirmationBuild" never matches and an unrecorded value always lets the work be
         // queued.
         if (manifest != null && getPrefs(context).getLong("confirmationBuild", -1L) != manifest.buildNumber) {
            submitTask(new ContextWork(context));
         }
      }
   }

   /**
    * Schedules one-shot job 48122 with a 1000 ms override deadline, so it runs within about a
    * second even if its network constraint is not yet met. It then marks the status "checking".
    */
   public static void scheduleUpdateCheck(Context context) {
      context.getSystemService(JobScheduler.class)
            .schedule(new JobInfo.Builder(48122, new ComponentName(context, UpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setOverrideDeadline(1000L).build());
      setStatus(context, "checking");
   }

   /**
    * Copies only the three known keys, and only when their value is a Boolean. A missing, null or
    * non-Boolean entry leaves the stored setting unchanged, and other keys are ignored.
    */
   public static void applySettings(Context context, Map values) {
      SharedPreferences.Editor editor = getPrefs(context).edit();
      for (String key : CollectionsKt.listOf("enabled", "wifiOnly", "autoInstall")) {
         if (values.get(key) instanceof Boolean) {
            editor.putBoolean(key, (Boolean) values.get(key));
         }
      }

      // commit writes synchronously, so the scheduling calls below already read the new values. On
      // failure nothing is rescheduled and only an error is logged.
      if (editor.commit()) {
         scheduleBackgroundCheck(context);
         new Handler(Looper.getMainLooper()).post(new StatusNotifier(context));
         // Only an explicit false for wifiOnly triggers an immediate check; true or an absent key
         // does not.
         if (Intrinsics.areEqual(values.get("wifiOnly"), Boolean.FALSE)) {
            scheduleUpdateCheck(context);
         }

         // Re-evaluated because a newly enabled setting may let a "ready" release proceed.
         retryPendingInstall(context);
         return;
      }
      UpdateLog.error("Check failed.");
   }

   /**
    * Redirects are not followed, so a 3xx reply reaches downloadUpdate as a non-200 code and is
    * rejected. The connect timeout is 20 s and the read timeout is 30 s.
    */
   public static HttpsURLConnection openConnection(String url) throws IOException {
      HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(30000);
      connection.setRequestProperty("User-Agent", "Dinari-Updater/1");
      return connection;
   }

   /**
    * Brings the release to verified.apk. It throws InterruptedException when the thread is
    * interrupted, updates are disabled, or wifiOnly is set while the network is metered. In those
    * cases, and on IOException, the partial file is kept for a later resume. Size, range or
    * verification failures surface as IllegalArgumentException and delete it.
    */
   public static void downloadUpdate(Context context, ReleaseManifest manifest) throws PackageManager.NameNotFoundException,
         IOException, InterruptedException, NoSuchAlgorithmException {
      File updateDir = new File(context.getNoBackupFilesDir(), "app-updates");
      updateDir.mkdirs();
      long expectedBytes = manifest.bytes;
      // The partial file is named after the expected hash, so a later run for the same release
      // resumes from it.
      File partFile = new File(updateDir, manifest.sha256.concat(".part"));

      // Remove partial downloads that belong to other releases.
      File[] files = updateDir.listFiles();
      if (files != null) {
         ArrayList<File> stale = new ArrayList<>();
         for (File candidate : files) {
            // Keeps only the current release's partial file. verified.apk does not end in ".part",
            // so it survives this cleanup.
            if (candidate.getName().endsWith(".part") && !candidate.equals(partFile)) {
               stale.add(candidate);
            }
         }
         for (File staleFile : stale) {
            staleFile.delete();
         }
      }

      // A part longer than the release cannot be resumed, so it is discarded and the download
      // restarts at zero.
      if (partFile.length() > expectedBytes) {
         partFile.delete();
      }

      // A part of exactly the expected size is verified without any network use. Any failure
      // deletes it and rethrows. In this path, delete or rename failures are only logged, whereas
      // the network path below throws IllegalStateException.
      if (partFile.length() == expectedBytes) {
         try {
            verifyApk(context, partFile, manifest);
         } catch (Exception e) {
            partFile.delete();
            throw e;
         }
         File verified = getVerifiedApkFile(context);
         if (verified.exists() && !verified.delete()) {
            UpdateLog.error("Check failed.");
            return;
         }
         if (partFile.renameTo(verified)) {
            return;
         }
         UpdateLog.error("Check failed.");
         return;
      }

      // Example: with 1000 expected bytes and a 400-byte part, the request sends "bytes=400-". It
      // then needs a 206 reply whose Content-Range starts with "bytes 400-" and a content length
      // of 600.
      long offset = partFile.length();
      HttpsURLConnection connection = openConnection("https://updates.example/wallet/downloads/".concat(manifest.file));
      try {
         // Resume from the existing partial file when the server honours the range request.
         if (offset > 0L) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
         }
         int responseCode = connection.getResponseCode();
         // A 200 reply means the server ignored the range, so the download restarts at offset 0.
         // Any other code, including a redirect, is rejected.
         if (offset > 0L && responseCode == 206) {
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange == null || !contentRange.startsWith("bytes " + offset + "-")) {
               throw new IllegalArgumentException("Failed requirement.");
            }
         } else {
            if (responseCode != 200) {
               throw new IllegalArgumentException("Failed requirement.");
            }
            offset = 0L;
         }
         // The body length must equal the bytes still missing. An unknown length (-1) also fails
         // this check.
         if (connection.getContentLengthLong() != expectedBytes - offset) {
            throw new IllegalArgumentException("Unexpected download size");
         }

         InputStream input = connection.getInputStream();
         try {
            RandomAccessFile out = new RandomAccessFile(partFile, "rw");
            try {
               // Truncates any bytes beyond offset before writing; after a 200 reply this empties
               // the file.
               out.setLength(offset);
               out.seek(offset);
               byte[] buffer = new byte[65536];
               while (true) {
                  // Checked before every read, so disabling updates or losing an unmetered network
                  // stops the download within one 64 KiB buffer. Bytes already written are kept.
                  if (Thread.currentThread().isInterrupted()
                        || !getPrefs(context).getBoolean("enabled", true)
                        || (getPrefs(context).getBoolean("wifiOnly", true) && !isUnmeteredNetwork(context))) {
                     throw new InterruptedException();
                  }
                  int read = input.read(buffer);
                  if (read < 0) {
                     break;
                  }
                  // Rejects a body that overruns the declared size. For example, with the pointer
                  // at 990 of 1000 bytes, a 20-byte read fails.
                  if (out.getFilePointer() + read > expectedBytes) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }
                  out.write(buffer, 0, read);
               }
               // Forces the written bytes to storage before the file is hashed and renamed.
               out.getFD().sync();
            } catch (Throwable t) {
               CloseableKt.closeFinally(out, t);
               throw t;
            }
            out.close();
         } catch (Throwable t) {
            CloseableKt.closeFinally(input, t);
            throw t;
         }
         input.close();

         verifyApk(context, partFile, manifest);
         File verified = getVerifiedApkFile(context);
         // Any old verified.apk is removed before the rename. Failures here throw
         // IllegalStateException, which the catch below does not handle, so the verified part file
         // is kept.
         if (verified.exists() && !verified.delete()) {
            throw new IllegalStateException("Check failed.");
         }
         if (!partFile.renameTo(verified)) {
            throw new IllegalStateException("Check failed.");
         }
      } catch (IllegalArgumentException e) {
         partFile.delete();
         throw e;
      } finally {
         connection.disconnect();
      }
   }

   /**
    * Reconciles the stored session and status with the system installer. If the stored session is
    * still active, installs stay blocked. If it exists but is inactive, it is abandoned and
    * forgotten, and the status returns to "ready" so the install can be retried. If no session is
    * found while the status says "installing", the status resets to "idle".
    */
   public static void checkPreviousSession(Context context) {
      SharedPreferences prefs = getPrefs(context);
      int session = prefs.getInt("session", -1);
      PackageInstaller.SessionInfo info;
      if (session >= 0) {
         info = context.getPackageManager().getPackageInstaller().getSessionInfo(session);
      } else {
         info = null;
      }

      if (info != null) {
         if (info.isActive()) {
            synchronized (lock) {
               installInProgress = true;
            }
         } else {
            try {
               context.getPackageManager().getPackageInstaller().abandonSession(session);
            } catch (Exception ignored) {
            }

            prefs.edit().remove("session").commit();
            setStatus(context, "ready");
         }
      } else if (Intrinsics.areEqual(prefs.getString("status", ""), "installing")) {
         prefs.edit().remove("session").commit();
         setStatus(context, "idle");
      }

      synchronized (lock) {
         // Unless paused is set, a stored "checking" or "downloading" status is rewritten to
         // "paused".
         if (!paused && CollectionsKt.listOf("checking", "downloading").contains(prefs.getString("status", ""))) {
            setStatus(context, "paused");
         }
      }

      scheduleBackgroundCheck(context);
      // A lastChecked of 0 means no check was ever recorded, which triggers an immediate check.
      if (prefs.getLong("lastChecked", 0L) == 0L) {
         scheduleUpdateCheck(context);
      }

      // Turns "permission_required" back into "ready" if the permission has since been granted.
      resumeAfterPermission(context);
   }

   /**
    * Returns true once a session has been committed; the outcome arrives later through the
    * UpdateResult broadcast. silent selects the automatic path, while false requires
    * installRequested. The install is refused when another install or a download is active, when
    * "pending" is true (also true when the key is absent), or when a stored session still exists.
    */
   public static boolean tryInstall(Context context, boolean silent) {
      // All checks and the claim on installInProgress happen under one lock, so two callers cannot
      // both start a session. The slow copy below runs after the lock is released.
      synchronized (lock) {
         if (installInProgress || activeDownloads > 0 || getPrefs(context).getBoolean("pending", true)) {
            return false;
         }

         int oldSession = getPrefs(context).getInt("session", -1);
         if (oldSession >= 0 && context.getPackageManager().getPackageInstaller().getSessionInfo(oldSession) != null) {
            return false;
         }

         if (silent) {
            if (!getPrefs(context).getBoolean("enabled", true) || !getPrefs(context).getBoolean("autoInstall", true)) {
               return false;
            }
            if (installRequested || downloadActive || activeDownloads != 0) {
               return false;
            }
         }

         if (!silent && !installRequested) {
            return false;
         }

         // Without permission to request installs, the status becomes "permission_required", which
         // resumeAfterPermission later turns back into "ready".
         if (!context.getPackageManager().canRequestPackageInstalls()) {
            setStatus(context, "permission_required");
            return false;
         }

         // Claimed here. Only the failure path below clears it; on success it stays set.
         installInProgress = true;
      }

      try {
         ReleaseManifest manifest = loadManifest(context);
         if (manifest == null) {
            throw new IllegalStateException("No update");
         }

         // The file is verified again right before install, so a verified.apk changed after
         // download is rejected.
         verifyApk(context, getVerifiedApkFile(context), manifest);
         PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
               PackageInstaller.SessionParams.MODE_FULL_INSTALL);
         params.setAppPackageName(context.getPackageName());
         params.setSize(manifest.bytes);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Silent and user-initiated installs pass different user-action requirements, and only
            // on SDK 31 or later.
            params.setRequireUserAction(silent ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                  : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
         }

         PackageInstaller installer = context.getPackageManager().getPackageInstaller();
         int sessionId = installer.createSession(params);
         try {
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
               // The declared length is manifest.bytes, which verifyApk has just checked equals
               // the file length.
               OutputStream out = session.openWrite("base.apk", 0L, manifest.bytes);
               try {
                  FileInputStream input = new FileInputStream(getVerifiedApkFile(context));
                  try {
                     byte[] buffer = new byte[8192];
                     for (int size = input.read(buffer); size >= 0; size = input.read(buffer)) {
                        out.write(buffer, 0, size);
                     }
                  } catch (Throwable t) {
                     CloseableKt.closeFinally(input, t);
                     throw t;
                  }
                  input.close();
                  session.fsync(out);
               } catch (Throwable t) {
                  CloseableKt.closeFinally(out, t);
                  throw t;
               }

               out.close();
               // The result intent carries the session id and whether the install was automatic.
               // Using sessionId as the request code keeps the PendingIntents of different
               // sessions distinct.
               Intent intent = new Intent(context, UpdateResult.class)
                     .setAction(context.getPackageName() + ".UPDATE_RESULT")
                     .putExtra("session", sessionId).putExtra("automatic", silent);
               PendingIntent broadcast = PendingIntent.getBroadcast(context, sessionId, intent,
                     (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                     | PendingIntent.FLAG_UPDATE_CURRENT);
               // The session id and "installing" status are saved before commit, so
               // checkPreviousSession can find the session if the process dies afterwards.
               getPrefs(context).edit().putInt("session", sessionId).commit();
               setStatus(context, "installing");
               session.commit(broadcast.getIntentSender());
            } catch (Throwable t) {
               CloseableKt.closeFinally(session, t);
               throw t;
            }

            session.close();
            return true;
         } catch (Exception e) {
            installer.abandonSession(sessionId);
            throw e;
         }
      } catch (Exception e) {
         synchronized (lock) {
            installInProgress = false;
         }

         setStatus(context, "error");
         return false;
      }
   }

   /**
    * Returns null, with a warning, when any rule fails. Malformed JSON or a missing key escapes as
    * an unchecked rethrow of JSONException. The manifest is built before validation but returned
    * only if every rule passes.
    */
   public static ReleaseManifest parseManifest(Context context, String json) {
      try {
         JSONObject obj = new JSONObject(json);
         String version = Objects.requireNonNull(obj.getString("version"));
         long buildNumber = obj.getLong("buildNumber");
         String applicationId = Objects.requireNonNull(obj.getString("applicationId"));
         String file = Objects.requireNonNull(obj.getString("file"));
         long bytes = obj.getLong("bytes");
         String sha256 = Objects.requireNonNull(obj.getString("sha256"));
         ReleaseManifest manifest = new ReleaseManifest(version, buildNumber, applicationId, file, bytes, sha256);

         if (!applicationId.equals(context.getPackageName())) {
            UpdateLog.warn("Wrong application");
            return null;
         }

         // The size must be 1 to 20,000,000 bytes inclusive, so 20,000,001 is rejected. The build
         // must be positive.
         if (buildNumber <= 0L || bytes < 1L || bytes >= 20000001L) {
            UpdateLog.warn("Invalid release size or build");
            return null;
         }

         if (!Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+").matcher(version).matches()) {
            UpdateLog.warn("Invalid version");
            return null;
         }

         // For example, version "1.4.2" requires the file "dinari-wallet-1.4.2.apk". Because the
         // version holds only digits and dots, the file name can contain no path separators.
         if (!file.equals("dinari-wallet-" + version + ".apk")) {
            UpdateLog.warn("Invalid APK filename");
            return null;
         }

         // matches() requires the whole string, so exactly 64 lowercase hex characters are needed;
         // uppercase hex is rejected.
         if (!Pattern.compile("[a-f0-9]{64}").matcher(sha256).matches()) {
            UpdateLog.warn("Invalid checksum");
            return null;
         }

         // Confirms that the download URL built from the file name stays on the expected https
         // host, with the default port and no query or fragment.
         URI uri = new URI("https://updates.example/wallet/downloads/".concat(file));
         if (Intrinsics.areEqual(uri.getScheme(), "https") && Intrinsics.areEqual(uri.getHost(), "updates.example")
               && uri.getPort() == -1 && uri.getRawQuery() == null && uri.getRawFragment() == null) {
            return manifest;
         }

         UpdateLog.warn("Failed requirement.");
         return null;
      } catch (JSONException | URISyntaxException e) {
         throw sneakyThrow(e);
      }
   }

   public static void resumeAfterPermission(Context context) {
      if (context.getPackageManager().canRequestPackageInstalls()
            && Intrinsics.areEqual(getPrefs(context).getString("status", ""), "permission_required")) {
         setStatus(context, "ready");
      }
   }

   public static SharedPreferences getPrefs(Context context) {
      return context.getSharedPreferences("dinari.updates.v1", Context.MODE_PRIVATE);
   }

   /**
    * Returns null when nothing is stored. A stored but invalid manifest also yields null, while
    * stored text that is not valid JSON throws.
    */
   public static ReleaseManifest loadManifest(Context context) {
      String manifest = getPrefs(context).getString("manifest", null);
      return manifest != null ? parseManifest(context, manifest) : null;
   }

   /**
    * When updates are disabled, all three jobs are cancelled. Otherwise periodic job 48121 (every
    * 12 hours with a 1-hour flex, battery not low, persisted) is scheduled only if not already
    * pending, so repeated calls do not replace it.
    */
   public static void scheduleBackgroundCheck(Context context) {
      JobScheduler scheduler = context.getSystemService(JobScheduler.class);
      if (!getPrefs(context).getBoolean("enabled", true)) {
         scheduler.cancel(48121);
         scheduler.cancel(48122);
         scheduler.cancel(48123);
         return;
      }

      JobInfo job = new JobInfo.Builder(48121, new ComponentName(context, UpdateJob.class))
            .setPeriodic(43200000L, 3600000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setRequiresBatteryNotLow(true).setPersisted(true).build();
      if (scheduler.getPendingJob(48121) == null) {
         scheduler.schedule(job);
      }
   }

   /**
    * Builds a snapshot of eleven entries in a fixed insertion order. The flag defaults match the
    * other readers, but a missing status reads as "idle" here versus "" elsewhere.
    * NameNotFoundException is rethrown unchecked.
    */
   public static LinkedHashMap status(Context context) {
      try {
         SharedPreferences prefs = getPrefs(context);
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
               PackageManager.GET_SIGNING_CERTIFICATES);
         StatusEntry[] entries = new StatusEntry[]{
               new StatusEntry("installedVersion", packageInfo.versionName),
               new StatusEntry("installedBuild", packageInfo.getLongVersionCode()),
               new StatusEntry("enabled", prefs.getBoolean("enabled", true)),
               new StatusEntry("wifiOnly", prefs.getBoolean("wifiOnly", true)),
               new StatusEntry("autoInstall", prefs.getBoolean("autoInstall", true)),
               new StatusEntry("silentSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S),
               new StatusEntry("canInstall", context.getPackageManager().canRequestPackageInstalls()),
               new StatusEntry("status", prefs.getString("status", "idle")),
               new StatusEntry("availableVersion", prefs.getString("version", null)),
               new StatusEntry("lastChecked", prefs.getLong("lastChecked", 0L)),
               new StatusEntry("bytes", prefs.getLong("bytes", 0L))};
         LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(entries.length));
         for (StatusEntry entry : entries) {
            map.put(entry.key, entry.value);
         }

         return map;
      } catch (PackageManager.NameNotFoundException e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * commit writes synchronously before the notification is posted, so the StatusNotifier runs on
    * the main thread after the new value is stored.
    */
   public static void setStatus(Context context, String status) {
      getPrefs(context).edit().putString("status", status).commit();
      new Handler(Looper.getMainLooper()).post(new StatusNotifier(context));
   }

   /**
    * Runs on the single executor thread, so tasks never overlap.
    */
   public static Future submitTask(Work work) {
      return executor.submit(new WorkRunner(work));
   }

   /**
    * True only when there is an active network whose capabilities report it as not metered. No
    * network, or null capabilities, gives false.
    */
   public static boolean isUnmeteredNetwork(Context context) {
      ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
      Network network = cm.getActiveNetwork();
      if (network != null) {
         NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
         return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      }
      return false;
   }

   /**
    * Returns normally only when every check passes; otherwise it logs and throws
    * IllegalArgumentException. The checks run in order: length equals manifest.bytes, SHA-256
    * matches, the archive parses, minSdk is at most the device SDK, and then the identity and
    * signer checks.
    */
   public static void verifyApk(Context context, File file, ReleaseManifest manifest)
         throws PackageManager.NameNotFoundException, IOException, InterruptedException, NoSuchAlgorithmException {
      // A length mismatch skips hashing and falls through to the checksum-mismatch error at the
      // end.
      if (file.length() == manifest.bytes) {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         FileInputStream input = new FileInputStream(file);
         try {
            byte[] buffer = new byte[65536];
            while (true) {
               // An interrupt stops hashing within one 64 KiB chunk.
               if (Thread.currentThread().isInterrupted()) {
                  throw new InterruptedException();
               }
               int read = input.read(buffer);
               if (read < 0) {
                  break;
               }
               digest.update(buffer, 0, read);
            }
         } catch (Throwable t) {
            CloseableKt.closeFinally(input, t);
            throw t;
         }
         input.close();

         // The encoded digest must equal manifest.sha256 exactly as a string.
         if (ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", new ByteFormatter())
               .equals(manifest.sha256)) {
            PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(file.getPath(),
                  PackageManager.GET_SIGNING_CERTIFICATES);
            if (apkInfo != null) {
               PackageInfo installedInfo = context.getPackageManager()
                     .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
               if (apkInfo.applicationInfo.minSdkVersion <= Build.VERSION.SDK_INT) {
                  // Signer certificates are compared by their SHA-256 fingerprints.
                  Signature[] installedSigners = installedInfo.signingInfo.getApkContentsSigners();
                  ArrayList<String> installedHashes = new ArrayList<>(installedSigners.length);
                  for (Signature signature : installedSigners) {
                     byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                     installedHashes.add(ArraysKt.joinToString(hash, "", "", "", -1, "...", new ByteFormatter()));
                  }
                  // Compared as sets, so signer order and duplicates do not matter. An APK with an
                  // extra or different signer fails the equality check.
                  Set<String> installedSet = CollectionsKt.toSet(installedHashes);

                  Signature[] apkSigners = apkInfo.signingInfo.getApkContentsSigners();
                  ArrayList<String> apkHashes = new ArrayList<>(apkSigners.length);
                  for (Signature signature : apkSigners) {
                     byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                     apkHashes.add(ArraysKt.joinToString(hash, "", "", "", -1, "...", new ByteFormatter()));
                  }
                  Set<String> apkSet = CollectionsKt.toSet(apkHashes);

                  // Example: with an installed version code of 41 and a manifest build of 42, the
                  // APK is accepted if its version code is 42 and its versionName equals the
                  // manifest version. A manifest build of 41 is rejected as not newer. Requiring a
                  // non-empty installed set stops two empty sets from counting as a match.
                  if (manifest.buildNumber > installedInfo.getLongVersionCode()
                        && apkInfo.packageName.equals(manifest.applicationId)
                        && apkInfo.getLongVersionCode() == manifest.buildNumber
                        && Intrinsics.areEqual(apkInfo.versionName, manifest.version)
                        && !installedSet.isEmpty() && installedSet.equals(apkSet)) {
                     return;
                  }
                  UpdateLog.warn("APK identity or signer does not match installed wallet");
                  throw new IllegalArgumentException("APK identity or signer does not match installed wallet");
               }
               // Reached when the APK's minSdkVersion is above the device SDK.
               UpdateLog.warn("Failed requirement.");
               throw new IllegalArgumentException("Failed requirement.");
            }
            // Reached when the package manager cannot parse the archive.
            UpdateLog.error("APK could not be verified");
            throw new IllegalArgumentException("APK could not be verified");
         }
      }
      UpdateLog.warn("Download checksum mismatch");
      throw new IllegalArgumentException("Download checksum mismatch");
   }

   /**
    * Persisted job 48123 requires battery not low and a network type different from job 48122.
    * With no override deadline, it waits until its constraints are met.
    */
   public static void scheduleUnmeteredInstall(Context context) {
      context.getSystemService(JobScheduler.class)
            .schedule(new JobInfo.Builder(48123, new ComponentName(context, UpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).setRequiresBatteryNotLow(true).setPersisted(true)
            .build());
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to the type variable T is erased and unchecked, so a checked exception escapes
      // without a throws clause. The RuntimeException return type lets callers write "throw
      // sneakyThrow(e)" so the compiler sees the branch end.
      throw (T) thrown;
   }
}
