package com.soltetix.privacyvault;

public abstract class R$drawable {

  /**
   * Android resource ID; refer to it by name, not number.
   */
  public static int update_dialog_frame = 2131230831;
}
