package unnamed;

/**
 * Runs a Work on the executor; a failure is logged so the executor keeps running.
 */
public final class WorkRunner implements Runnable {
   private final Work work;

   public WorkRunner(Work work) {
      this.work = work;
   }

   @Override
   public void run() {
      try {
         work.run();
      } catch (Exception e) {
         UpdateLog.error("Work failed: " + e);
      }
   }
}
