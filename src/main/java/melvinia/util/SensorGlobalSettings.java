/*
 * Process-wide static settings, which default to single-user mode and one reading until setup
 * overwrites both values together.
 */
package melvinia.util;

public final class SensorGlobalSettings {

  static int maxReadings = 1;
  static boolean multiuserMode = false;

  public static void setup(boolean multiUserMode, int maxReadings) {
    multiuserMode = multiUserMode;
    SensorGlobalSettings.maxReadings = maxReadings;
  }

  public static boolean multiUserMode() {
    return multiuserMode;
  }

  public static int maxReadings() {
    return maxReadings;
  }
}
