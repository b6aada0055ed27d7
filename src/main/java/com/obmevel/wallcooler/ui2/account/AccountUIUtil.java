package com.obmevel.wallcooler.ui2.account;

import com.obmevel.util.StringFormatUtil;
import com.obmevel.wallcooler.ui2.IconFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Utility class to help with the management of account UI elements.
 */
public class AccountUIUtil {

  /**
   * One formatter is shared by every static caller.
   */
  private static final StringFormatUtil formatter = new StringFormatUtil();

  /**
   * Helper method to retrieve an icon that describes the current account status.
   * Valid account status values are:  2 (signed in), 1 (signing in), 0 (signed out).
   */
  public static Icon getIcon(int status, String size) {
    // Status values other than 0, 1 or 2 return null.
    ImageIcon actionIcon = null;

    if (status == 2) {
      actionIcon = IconFactory.getImageIcon("icons/my_account_in", size);
    }
    else if (status == 1) {
      actionIcon = IconFactory.getImageIcon("icons/my_account", size);
    }
    else if (status == 0) {
      actionIcon = IconFactory.getImageIcon("icons/my_account_out", size);
    }

    return actionIcon;
  }

  /**
   * Helper method to retrieve a label that describes the action to be taken on pressing the
   * account button.
   * Valid account status values are:  2 (signed in), 1 (signing in), 0 (signed out).
   */
  public static String getButtonLabel(int status) {
    // This default also covers status values outside 0 to 2.
    String label = "My Account";

    if (status == 2) {
      label = "My Account";
    }
    else if (status == 1) {
      label = "Signing In...";
    }
    else if (status == 0) {
      label = "Sign In";
    }

    return label;
  }

  /**
   * Retrieve a formatted version of the max bandwidth allowed for the account's scheme.
   */
  public static String getSchemeMaxBandwidth(int maxBandwidth) {
    String value;

    // Zero and any negative value, -1 included, display as "Unlimited".
    if (maxBandwidth <= 0 || maxBandwidth == -1) {
      value = "Unlimited";
    }
    else {
      value = formatter.formatBdth(maxBandwidth, false) + " Max";
    }

    return value;
  }

}
