package tz.co.multics.dinari_wallet;

import android.app.Activity;
import android.os.Bundle;

import unnamed.UpdateManager;

/**
 * The launcher activity: reconciles the updater's stored state at start.
 */
public class MainActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      UpdateManager.checkPreviousSession(this);
   }
}
