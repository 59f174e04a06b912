package unnamed;

/**
 * One key and value of the status snapshot.
 */
public final class StatusEntry {
   public final String key;
   public final Object value;

   public StatusEntry(String key, Object value) {
      this.key = key;
      this.value = value;
   }
}
