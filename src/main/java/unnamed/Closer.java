package unnamed;

import java.io.Closeable;

public final class Closer {
   private Closer() {
   }

   /**
    * Closes after a failure; an exception from close is added to the failure as suppressed.
    */
   public static void closeSuppressed(Closeable closeable, Throwable failure) {
      try {
         closeable.close();
      } catch (Throwable t) {
         failure.addSuppressed(t);
      }
   }
}
