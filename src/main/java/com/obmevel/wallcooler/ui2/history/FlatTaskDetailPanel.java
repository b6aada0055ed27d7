/*
 * Shows one task status as a tinted box with a status icon, a bold title, a plain-text help body
 * and a hyperlink-styled help button. initComponents builds the child widgets, and the constructor
 * frames them. setStatus, or setTask, which forwards the task's status, fills the widgets and
 * picks the background. The status is kept in currentStatus so the help link can read whatever was
 * set last.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.help.HelpBroker;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.NullJideButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class FlatTaskDetailPanel extends JPanel {
	/**
	 * Pale backgrounds for the four status kinds; setStatus picks one and falls back to the error
	 * tint.
	 */
	private static final Color colorError = new Color(255,225,225);
	private static final Color colorWarning = new Color(255,255,225);
	private static final Color colorInfo = new Color(225,225,255);
	private static final Color colorSuccess = new Color(225,255,225);

	/**
	 * Last status passed to setStatus; null means the panel is blank. The help link reads it at
	 * click time.
	 */
	private JxStatus currentStatus = null;

    /**
     * Main constructor.
     */
    public FlatTaskDetailPanel() {
    	// Must run before anything touches the widgets, since the widget fields are only assigned
    	// inside initComponents.
    	initComponents();
        this.currentStatus = null;
        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);

    	setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.gray),
                                                    new EmptyBorder(4, 4, 4, 4)));
    	// Replaced straight away by the setStatus(null) call at the end of the constructor, which
    	// clears the background.
    	setBackground(colorWarning);

    	//hyperlink style
		this.helpButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
		this.helpButton.setForeground(Color.blue);

        //add help link listener
        helpButton.addActionListener(new HelpLinkWatcher());
		// Drops the designer placeholder text so the label shows only the status icon.
		this.iconLabel.setText(null);
		// Starts the panel blank: no icon, space-only texts and an inherited background.
		this.setStatus(null);

    }

    public void setTitleColor(Color color) {
    	this.titleLabel.setForeground(color);
    }

    public void setTask(JxTask task) {
    	// The task must not be null; a task with no status gives the blank panel.
    	this.setStatus(task.getStatus());
    }

    public void setStatus(JxStatus status) {
    	this.currentStatus = status;

    	if (status!=null) {
    		String iconPath = "icons/task/task_status_error";
    		// Error is the default, so a status that is neither warning, success nor info keeps
    		// the error icon and tint. Tests run warning, then success, then info, and the first
    		// true one wins.
    		Color color = colorError;
    		if (status.isWarning()) {
    			iconPath = "icons/task/task_status_warn";
    			color = colorWarning;
    		} else if (status.isSuccess()) {
    			iconPath = "icons/task/task_status_ok";
    			color = colorSuccess;
    		} else if (status.isInfo()) {
    			iconPath = "icons/task/task_status_info";
    			color = colorInfo;
    		}
    		this.setBackground(color);

    		//set icon
    		iconLabel.setIcon(IconFactory.getImageIcon(iconPath, "small"));

    		//set title
    		titleLabel.setText("<html><b>"+status.getLocalizedType()+"</b></html>");

    		//set detailed (non HTML)
    		helpPane.setText(status.getLocalizedHelp());
    	} else {
        	// Clears every widget; with a null background Swing paints the panel with its parent's
        	// background.
        	this.iconLabel.setIcon(null);
        	this.titleLabel.setText("  ");
        	//null help
    		this.helpPane.setText("  ");

    		//set a transparent panel
			this.setBackground(null);
    	}
    }

    public JxStatus getStatus() {
    	return this.currentStatus;
    }

    /**
     * Reads the status at click time, so the link always follows the latest setStatus. It does
     * nothing while the panel is blank, and the help topic comes from the status type.
     */
    class HelpLinkWatcher implements ActionListener {
    	public void actionPerformed(ActionEvent event) {
    		JxStatus status = getStatus();
    		if (status!=null) {
				HelpBroker.showHelp(status.getType());
    		}
    	}
    }

/**
 * Lays out a 4-row, 2-column grid: row 0 holds icon and title, row 1 the help pane across both
 * columns, row 2 the right-aligned help button, and row 3 a spacer that takes spare height. The
 * grid panel is not opaque, so the outer panel's tint shows through.
 */
private void initComponents() {
    contentPanel = new JPanel();
    contentPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), 2, 0, false, false));
    contentPanel.setOpaque(false);
    titleLabel = new JLabel();
    titleLabel.setText("Info Details");
    // Fixed size, with a minimum height of 25 pixels for the title.
    contentPanel.add(titleLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 25), null, null));
    final Spacer spacer1 = new Spacer();
    contentPanel.add(spacer1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    helpButton = new NullJideButton();
    helpButton.setText("more help...");
    contentPanel.add(helpButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    iconLabel = new JLabel();
    iconLabel.setText("<ICON>");
    // Fixed size with a 20 by 16 pixel minimum, matching a small icon.
    contentPanel.add(iconLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(20, 16), null, null));
    helpPane = new JTextPane();
    helpPane.setEditable(false);
    helpPane.setOpaque(false);
    // Read-only and not opaque so the tint shows; it grows both ways and prefers 150 by 50 pixels.
    contentPanel.add(helpPane, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
}

    /**
     * Widget fields, assigned only by initComponents.
     */
    private JPanel contentPanel;
    private JLabel iconLabel;
    private JLabel titleLabel;
    private JTextPane helpPane;
    private NullJideButton helpButton;
}
