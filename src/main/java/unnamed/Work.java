package unnamed;

/**
 * A unit of work that submitTask runs on the single executor.
 */
public interface Work {
   void run() throws Exception;
}
