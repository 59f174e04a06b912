/*
 * An immutable value object for one release, with fields named after the keys of manifest.json
 * that Fixture.manifest writes.
 */
package unnamed;

/**
 * One release as described by manifest.json; parseManifest builds and validates it.
 */
public final class ReleaseManifest {
   public final String version;
   /**
    * UpdateJob compares this build with the installed package's long version code.
    */
   public final long buildNumber;
   public final String applicationId;
   public final String file;
   public final long bytes;
   public final String sha256;

   public ReleaseManifest(String version, long buildNumber, String applicationId, String file, long bytes,
         String sha256) {
      this.version = version;
      this.buildNumber = buildNumber;
      this.applicationId = applicationId;
      this.file = file;
      this.bytes = bytes;
      this.sha256 = sha256;
   }
}
