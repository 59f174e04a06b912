/*
 * Holds test helpers shared by the three test classes. They describe the installed wallet at build
 * 41 and register release 1.4.2 (build 42) for the package manager's archive lookups. They also
 * build a manifest whose size and checksum match one generated APK byte array, and set whether the
 * active network is metered.
 */
package tz.co.multics.dinari_wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.UpdateManager;

/**
 * Shared setup: the installed wallet with a signer, a release APK described by the package
 * manager, and the network the device is on.
 */
final class Fixture {
   static final String PACKAGE = "tz.co.multics.dinari_wallet";
   /**
    * The content is generated once in the static block, so every test and the server see the same
    * bytes and the same SHA-256.
    */
   static final byte[] APK = new byte[150000];

   static {
      for (int i = 0; i < APK.length; i++) {
         APK[i] = (byte) (i * 31 + i / 977);
      }
   }

   static Application app() {
      return RuntimeEnvironment.getApplication();
   }

   /** Clears the updater's static state, which outlives a single test. */
   static void reset() {
      UpdateManager.installRequested = false;
      UpdateManager.downloadActive = false;
      UpdateManager.activeDownloads = 0;
      UpdateManager.installInProgress = false;
      UpdateManager.paused = false;
      // Clearing the listener stops a listener from an earlier test receiving later status posts.
      UpdateManager.listener = null;
   }

   static PackageInfo packageInfo(String versionName, long build) {
      PackageInfo info = new PackageInfo();
      info.packageName = PACKAGE;
      info.versionName = versionName;
      // UpdateJob reads this value with getLongVersionCode and compares it with the manifest's
      // buildNumber.
      info.setLongVersionCode(build);
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = PACKAGE;
      info.applicationInfo.minSdkVersion = 28;
      info.signingInfo = new SigningInfo();
      // Gives the package a signer, read through the shadow because SigningInfo has no public
      // setter.
      shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("0a0b0c0d")});
      return info;
   }

   /** Installs build 41 with a signer, and lets the package manager read the release 1.4.2 APK. */
   static void installWallet() {
      shadowOf(app().getPackageManager()).installPackage(packageInfo("1.4.1", 41));
      PackageInfo release = packageInfo("1.4.2", 42);
      // The archive info is registered for both the partial and the verified path. Reading the APK
      // at either stage yields release 1.4.2, build 42.
      shadowOf(app().getPackageManager()).setPackageArchiveInfo(partFile().getPath(), release);
      shadowOf(app().getPackageManager()).setPackageArchiveInfo(UpdateManager.getVerifiedApkFile(app()).getPath(), release);
   }

   /** Where downloadUpdate keeps the release's partial download. */
   static File partFile() {
      // The partial file sits beside the verified APK and is named after the expected checksum, so
      // a resumed download finds it again.
      return new File(UpdateManager.getVerifiedApkFile(app()).getParentFile(), sha256(APK) + ".part");
   }

   static String manifest(String version, long build, String file) {
      // Only the version, build and file name vary. The size and checksum always describe APK, so
      // a changed download fails verification.
      return "{\"version\":\"" + version + "\",\"buildNumber\":" + build + ",\"applicationId\":\"" + PACKAGE
            + "\",\"file\":\"" + file + "\",\"bytes\":" + APK.length + ",\"sha256\":\"" + sha256(APK) + "\"}";
   }

   static void network(boolean unmetered) {
      ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
      // Capabilities without NET_CAPABILITY_NOT_METERED describe a metered network.
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      if (unmetered) {
         shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      }
      shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
   }

   static String sha256(byte[] bytes) {
      try {
         // HexFormat gives lowercase hex, the same form used for the manifest's sha256 and the
         // partial file's name.
         return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
      } catch (Exception e) {
         // Every Java platform must provide SHA-256, so a failure here means a broken environment
         // rather than a test result.
         throw new AssertionError(e);
      }
   }

   private Fixture() {
   }
}
