package com.obmevel.wallcooler.ui2.account;

import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.StringUtils;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeToolsManager;
import com.obmevel.wallcooler.ui.swing.HyperlinkActionListener;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIUtil;
import com.obmevel.wallcooler.ui2.help.HelpBroker;
import com.jidesoft.dialog.JideOptionPane;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.basic.ThemePainter;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.NullJideButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Panel which displays actions which can be run for each bridge connection.  For example,
 * a user can launch a terminal into the remote computer at the other end of the
 * computer-to-computer bridge.
 * <p/>
 * The panel is only visible while its bridge is running.
 */
public class AccountBridgeToolsPanel extends JPanel {

  /**
   * Resource keys are built as TOOL.<tool>.<field> or TOOL.<tool>.<link>.<field>; for example
   * TOOL.1.0.LINK_LABEL is the label of the first link of the second tool.
   */
  private static final String TOOL_KEY = "TOOL";
  private static final String TITLE_KEY = "TITLE";
  private static final String DESC_KEY = "DESC";
  private static final String ERROR_KEY = "ERROR";
  private static final String LINK_ID_KEY = "LINK_ID";
  private static final String LINK_LABEL_KEY = "LINK_LABEL";
  private static final String LINK_ICON_KEY = "LINK_ICON";
  private static final String LINK_TOOLTIP_KEY = "LINK_TTIP";
  private static final String HELP_LABEL_KEY = "HELP_LABEL";
  private static final String HELP_ID_KEY = "HELP_ID";

  /**
   * Empty until the constructor names a bundle; every lookup loads the bundle again by this name.
   */
  private String resourceBundleName = "";
  private JPanel[] toolPanels = null;
  private NullJideButton[] launchButtons = null;
  private Bridge bridge = null;
  private BridgeToolsManager toolsManager = new BridgeToolsManager();

  /**
   * Class constructor.
   */
  public AccountBridgeToolsPanel() {
    setOpaque(false);
    setBorder(new EmptyBorder(0, 10, 0, 10));
    // setResourceBundle also builds the panel and allocates launchButtons. No bridge is set yet,
    // so the updateStatus it calls only hides the panel.
    setResourceBundle("res.locale.tools.tools");
    installOptionPaneTheme();
  }

  /**
   * Set the resource bundle to retrieve details about the tools, e.g. tooltip
   * entries / actions / displays, etc.
   */
  public void setResourceBundle(String resourceBundle) {
    resourceBundleName = resourceBundle;
    // populatePanel must come before updateStatus, because updateStatus indexes launchButtons and
    // populatePanel allocates that array.
    populatePanel();
    updateStatus();
  }

  /**
   * Retrieve the resource bundle from which values are being used in the tools panel.
   */
  public String getResourceBundle() {
    return resourceBundleName;
  }

  /**
   * Set the single bridge being tracked by this panel.  Note that only one bridge
   * can be tracked by the panel.
   */
  public void setBridge(Bridge newBridge) {
    bridge = newBridge;
    updateStatus();
  }

  /**
   * Retrieve the single bridge being tracked by this panel.
   */
  public Bridge getBridge() {
    return bridge;
  }

  /**
   * Interrogate the bridge and update the panel appearance to reflect the state of
   * this connection.  For example, if the bridge is no longer running, then the
   * entire panel will be hidden.
   * <p/>
   * Additionally, the names on the tool display buttons will be updated to reflect
   * the current, remote side of the bridge, e.g. the name of the computer at the
   * other end of the RDP connection.
   */
  public void updateStatus() {
    Bridge bridge = getBridge();
    // The panel is hidden when no bridge is set or the bridge has stopped running.
    boolean visible = bridge != null && bridge.isRunning();

    if (visible) {
      String bridgeRemoteComputerName = BridgeUIUtil.getBridgeRemoteComputerName(bridge);

      if (bridgeRemoteComputerName != null) {
        // Labels are rebuilt each time from the bundle pattern rather than from the current button
        // text, so repeated calls never nest the name.
        for (int index = 0; index < launchButtons.length; index++) {
          // Only link 0 of each tool is relabelled. Its label is a MessageFormat pattern where {0}
          // takes the remote name; "Connect to {0}" with "HOST" gives "Connect to HOST".
          String textKey = TOOL_KEY + "." + index + "." + 0 + "." + LINK_LABEL_KEY;
          String originalText = getResourceValue(textKey);
          String newText = MessageFormat.format(originalText, bridgeRemoteComputerName);

          launchButtons[index].setText(newText);
        }
      }
    }

    setVisible(visible);
  }

  /**
   * Populate the tools panel using the current tool properties and resource bundle.
   */
  public void populatePanel() {
    // Rebuilds from scratch, so calling again after a bundle change discards every earlier panel
    // and button.
    removeAll();

    // Now create the inner-panels for each of the registered tools
    int count = 0;

    // At most three tools are read. Counting stops at the first index without a TITLE, so tools
    // must be numbered from 0 without gaps; titles for 0 and 2 but not 1 give a single tool.
    for (int index = 0; index < 3; index++) {
      String toolName = getResourceValue(TOOL_KEY + "." + index + "." + TITLE_KEY);

      if (toolName != null) {
        count++;
      }
      else {
        // no more: don't check beyond this point
        break;
      }
    }

    // One column per tool.
    setLayout(new GridLayout(1, count));

    toolPanels = new JPanel[count];
    // A slot is only filled when its tool defines link 0, as set in buildToolPanel.
    launchButtons = new NullJideButton[count];

    for (int index = 0; index < toolPanels.length; index++) {
      toolPanels[index] = new JPanel();
      toolPanels[index].setOpaque(false);
      add(toolPanels[index]);
    }

    // Now build each of the tool panels
    for (int index = 0; index < toolPanels.length; index++) {
      buildToolPanel(index);
    }
  }

  /**
   * Populate the given tool panel using the current tool configuration.
   */
  private void buildToolPanel(int toolIndex) {
    JPanel panel = toolPanels[toolIndex];
    panel.setOpaque(false);
    panel.setLayout(new BorderLayout(0, 0));

    String keyPrefix = TOOL_KEY + "." + toolIndex + ".";
    String toolName = getResourceValue(keyPrefix + TITLE_KEY);
    String toolDesc = getResourceValue(keyPrefix + DESC_KEY);
    String errorMsg = getResourceValue(keyPrefix + ERROR_KEY);

    JxPanelUtil.setGradientTitleBorder(panel, toolName, Color.gray);

    // Create a JTextPane with a simple document
    JTextPane pane = new JTextPane();

    pane.setEditable(false);
    pane.setContentType("text/plain");
    pane.setOpaque(false);
    pane.setText(toolDesc);

    // Add to the top border
    panel.add(pane, BorderLayout.NORTH);

    // Create a grid bag panel for display of the tool launch points
    JPanel linksPanel = new JPanel();

    linksPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
    linksPanel.setOpaque(false);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    // REMAINDER ends the row after each component, so links stack vertically.
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.anchor = GridBagConstraints.NORTH;

    linksPanel.setLayout(layout);

    // Add to the bottom border
    panel.add(linksPanel, BorderLayout.SOUTH);

    // Add the individual tool links
    for (int index = 0; index < 10; index++) {
      String toolId = getResourceValue(keyPrefix + index + "." + LINK_ID_KEY);

      if (toolId == null) {
        break;
      }

      String toolLabel = getResourceValue(keyPrefix + index + "." + LINK_LABEL_KEY);
      String toolIcon = getResourceValue(keyPrefix + index + "." + LINK_ICON_KEY);
      String toolTip = getResourceValue(keyPrefix + index + "." + LINK_TOOLTIP_KEY);

      NullJideButton newButton;

      newButton = new NullJideButton();
      newButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
      newButton.setHorizontalAlignment(JButton.LEFT);
      newButton.setForeground(Color.blue);
      newButton.setText(toolLabel);
      newButton.setIcon(IconFactory.getImageIcon(toolIcon, "normal"));
      // Each button captures its tool id, plus the tool title and error text that the failure
      // dialog uses.
      newButton.addActionListener(new StartToolWatcher(toolId, toolName, errorMsg));
      newButton.setToolTipText(toolTip);

      // Link 0 is kept as the tool's launch button so that updateStatus can put the remote
      // computer name in its label.
      if (index == 0) {
        launchButtons[toolIndex] = newButton;
      }

      linksPanel.add(newButton, constraints);
    }

    // Add the help links
    for (int index = 0; index < 10; index++) {
      String helpLabel = getResourceValue(keyPrefix + index + "." + HELP_LABEL_KEY);
      String helpId = getResourceValue(keyPrefix + index + "." + HELP_ID_KEY);

      if (helpLabel != null && helpId != null) {
        NullJideButton newButton;

        newButton = new NullJideButton();
        newButton.setMargin(new Insets(0, 0, 0, 0));
        newButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        newButton.setHorizontalAlignment(JButton.LEFT);
        newButton.setForeground(Color.blue);
        newButton.setText(helpLabel);
        newButton.addActionListener(new HyperlinkActionListener(HelpBroker.getHelpURL(helpId)));

        // This looks ahead one index to tell whether this is the last help link.
        String helpLabel2 = getResourceValue(keyPrefix + (index + 1) + "." + HELP_LABEL_KEY);

        // The last help link takes up the remaining vertical space
        if (helpLabel2 == null) {
          // The constraints object is shared, so only the last help link, added after this change,
          // gets the larger height and weight. The spare vertical space therefore goes below the
          // links instead of between them.
          constraints.gridheight = 10;
          constraints.weighty = 10.0;
        }

        linksPanel.add(newButton, constraints);
      }
      else {
        // nothing left - don't bother
        break;
      }
    }
  }

  /**
   * Retrieve the resource value with the given name.  A null value will be
   * returned if name equals null or if there is none with the given name.
   */
  public String getResourceValue(String name) {
    // A missing bundle or key is logged to stderr and leaves value null.
    String value = null;
    ResourceBundle bundle = null;

    try {
      // The bundle is fetched on every call; ResourceBundle caches loaded bundles, so repeated
      // lookups do not reload the file.
      bundle = ResourceBundle.getBundle(resourceBundleName);
    }
    catch (MissingResourceException e) {
      System.err.println("Missing resource: " + name);
    }

    if (bundle != null && name != null) {
      try {
        value = bundle.getString(name);
      }
      catch (MissingResourceException e) {
        System.err.println("Missing resource: " + name);
      }
    }

    return StringUtils.getString(value);
  }

  /**
   * Install the banner style used by the option pane dialogs into the UI defaults.
   */
  private static void installOptionPaneTheme() {
    // This is applied straight to the current UIManager defaults on every construction, so the
    // option pane settings affect all option panes in the application, not just this panel.
    new LookAndFeelFactory.UIDefaultsCustomizer() {
      @Override
      public void customize(UIDefaults table) {
        // When no theme painter is registered, the banner colours are stored as null.
        ThemePainter painter = (ThemePainter)com.jidesoft.plaf.UIDefaultsLookup.get("Theme.painter");

        table.put("OptionPaneUI", "com.jidesoft.plaf.basic.BasicJideOptionPaneUI");
        table.put("OptionPane.showBanner", Boolean.TRUE);
        table.put("OptionPane.bannerIcon", IconFactory.getImageIcon("icons/logo", "large"));
        table.put("OptionPane.bannerFontSize", new Integer(13));
        table.put("OptionPane.bannerFontStyle", new Integer(Font.BOLD));
        table.put("OptionPane.bannerMaxCharsPerLine", new Integer(60));
        table.put("OptionPane.bannerForeground", painter != null ? painter.getOptionPaneBannerForeground() : null);
        table.put("OptionPane.bannerBorder", null);
        table.put("OptionPane.bannerBackgroundDk", painter != null ? painter.getOptionPaneBannerDk() : null);
        table.put("OptionPane.bannerBackgroundLt", painter != null ? painter.getOptionPaneBannerLt() : null);
        table.put("OptionPane.bannerBackgroundDirection", Boolean.TRUE);
        table.put("OptionPane.bannerBackgroundPaint", null);
        table.put("OptionPane.buttonAreaBorder", BorderFactory.createEmptyBorder(6, 6, 6, 6));
        table.put("OptionPane.buttonOrientation", new Integer(SwingConstants.RIGHT));
      }
    }.customize(UIManager.getDefaults());
  }


  /**
   * Launches one tool on the bridge the panel holds at click time, not the bridge that was current
   * when the button was built.
   */
  class StartToolWatcher implements ActionListener {

    private String toolId = null;
    private String errorText = null;
    private String dialogTitle = null;

    public StartToolWatcher(String newToolId, String newDialogTitle, String newErrorText) {
      toolId = newToolId;
      dialogTitle = newDialogTitle;
      errorText = newErrorText;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      String tempToolId = toolId;
      Bridge tempBridge = getBridge();

      if (tempBridge != null && tempToolId != null) {
        boolean success = toolsManager.startTool(getBridge(), tempToolId);

        if (!success) {
          // Any errors then the logic is basically the same - if not an RDP link
          // then just ignore, otherwise display a status dialog
          if (tempToolId.equalsIgnoreCase("RemoteComputerRDP") || tempToolId.equalsIgnoreCase("RemoteNetworkRDP")) {
            Object[] errorMsg = new Object[4];
            String[] options = {"OK"};
            int pt = 0;

            // JOptionPane stacks the elements of an Object[] message vertically and shows
            // component elements as they are, so the error text appears above the two links.
            errorMsg[pt++] = errorText;
            errorMsg[pt++] = JxPanelUtil.createHyperlink(null, ">> (XP) Install Remote Desktop Communications Client", HelpBroker.getHelpURL("HELP_WEB_INSTALL_RDP_WINXP"));
            errorMsg[pt++] = JxPanelUtil.createHyperlink(null, ">> (2000 & earlier) Get Remote Desktop Client from Microsoft WebSite", HelpBroker.getHelpURL("HELP_WEB_INSTALL_RDP_WIN2K"));

            JideOptionPane.showOptionDialog(JideOptionPane.getFrameForComponent(AccountBridgeToolsPanel.this), errorMsg, dialogTitle, JideOptionPane.DEFAULT_OPTION, JideOptionPane.WARNING_MESSAGE, null, options, options[0]);
          }
        }
      }

    }
  }


}
