/*
 * Registers the three native plugins before the base onCreate sets up the bridge that exposes
 * them.
 */
package cn.alsania.aiki;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeSsePlugin.class);
    registerPlugin(NativeRelayPlugin.class);
    registerPlugin(ImageSaverPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
