package unnamed;

import java.util.Map;

/**
 * Set by the app as UpdateManager.listener; receives the status snapshot on the main thread.
 */
public interface UpdateStateListener {
   void onStatus(Map status);
}
