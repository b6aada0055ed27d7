/*
 * Builds a pop-up alert for a task, with a status icon, an HTML message and close buttons. The
 * constructor lays out the content once and configures the popup. setTask swaps in the icon and
 * message and installs fresh show and hide animations. showAlert first hides any open popup at
 * once, then calls setTask and shows the popup again. Hovering over the message switches it
 * between two HTML texts, and every button hides the popup immediately.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HistoryTaskAlert {
	private JLabel iconLabel = new JLabel();
	private JLabel messageLabel = new JLabel();
	private JxTask task = null;
	private Alert alert = new Alert();

	public HistoryTaskAlert(Frame frameOwner) {
		// Left block: the icon, with a two-button strip at its line end.
		JPanel secondHalf = new JPanel(new GridLayout(1, 2, 0, 0));
		JideButton firstCloseButton = createButton(IconFactory.getImageIcon("icons/task/close", "small"));
		firstCloseButton.addActionListener(new CloseActionWatcher());
		secondHalf.add(firstCloseButton);
		JideButton trashButton = createButton(IconFactory.getImageIcon("icons/task/delete", "small"));
		trashButton.addActionListener(new CloseActionWatcher());
		secondHalf.add(trashButton);

		JPanel firstHalf = new JPanel(new BorderLayout(6, 6));
		firstHalf.add(iconLabel);
		firstHalf.add(secondHalf, BorderLayout.LINE_END);

    	// Right block: a single close button, pinned to the top by createTopPanel.
    	JPanel closePanel = new JPanel(new GridLayout(1,1,0,0));
    	JideButton closeButton = createButton(IconFactory.getImageIcon("icons/task/close", "small"));
    	closeButton.addActionListener(new CloseActionWatcher());
    	closePanel.add(closeButton);

		messageLabel.addMouseListener(new MessageLabelMouseWatcher());
		PaintPanel contentPane = new PaintPanel(new BorderLayout(6, 6));
		contentPane.setBorder(BorderFactory.createEmptyBorder(6, 7, 7, 7));
		contentPane.add(messageLabel, BorderLayout.CENTER);
		
		contentPane.add(JideSwingUtilities.createTopPanel(closePanel), BorderLayout.AFTER_LINE_ENDS);
		contentPane.add(firstHalf, BorderLayout.BEFORE_LINE_BEGINS);
		// Children are made non-opaque, recursively, so the gradient painted by the content pane
		// shows through them.
		for (int i = 0; i < contentPane.getComponentCount(); i++) {
			JideSwingUtilities.setOpaqueRecursively(contentPane.getComponent(i), false);
		}
		contentPane.setOpaque(true); // make sure we won't paint on borders
		// The gradient height comes from the preferred size at construction; a taller pane shows
		// the end colour below that height.
		contentPane.setBackgroundPaint(new GradientPaint(0F, 0F, new Color(231, 229, 224), 0F,
				contentPane.getPreferredSize().height, new Color(212, 208, 200)));
		alert.getContentPane().setLayout(new BorderLayout());
		alert.getContentPane().add(contentPane, BorderLayout.CENTER);
        alert.setOwner(frameOwner);
		alert.setResizable(true);
		alert.setMovable(true);
		// The popup hides by itself 2000 ms after showing unless closed first.
		alert.setTimeout(2000);
		alert.setTransient(false);
		alert.setPopupBorder(BorderFactory.createLineBorder(new Color(10, 30, 106)));
    }

    public void setTask(JxTask task) {
    	this.task = task;
    	// A task without a status counts as success. Codes other than error, warning and success
    	// leave the icon null, so a running task shows no icon.
    	int statusCode = JxStatus.STATUS_CODE_SUCCESS;
    	JxStatus status = task.getStatus();
    	if (status!=null) statusCode = status.getStatusCode();
		ImageIcon icon = null;

    	if (statusCode==JxStatus.STATUS_CODE_ERROR) {
    		icon = IconFactory.getImageIcon("icons/task/task_error", "medium");
    	}
    	if (statusCode==JxStatus.STATUS_CODE_WARNING) {
    		icon = IconFactory.getImageIcon("icons/task/task_warning", "medium");
    	}
    	if (statusCode==JxStatus.STATUS_CODE_SUCCESS) {
    		icon = IconFactory.getImageIcon("icons/task/task_ok", "medium");
    	}
		iconLabel.setIcon(icon);
		// Starts with the non-hover text; the mouse watcher swaps it on enter and exit.
		messageLabel.setText(buildMessage(false));

		// show animation
		CustomAnimation show = new CustomAnimation();
		show.setType(0);
		show.setEffect(100);
		show.setSpeed(10);
		show.setDirection(5);
		show.setSmoothness(20);
		alert.setShowAnimation(show);

		// hide animation
		CustomAnimation hide = new CustomAnimation();
		hide.setType(1);
		hide.setEffect(100);
		hide.setSpeed(10);
		hide.setDirection(5);
		hide.setSmoothness(20);
		alert.setHideAnimation(hide);
    }

    public JxTask getTask() {
    	return this.task;
    }

	/**
	 * Returns one of two fixed HTML texts; the hover variant is underlined and all blue.
	 */
	private String buildMessage(boolean hover) {
		return hover ? "<HTML><U><FONT COLOR=BLUE><B>support@jidesoft.com</B><BR>RE: Alert Demo<BR>"
				+ "Hello,<BR>This is a sample alert demo. It will disappear after 2s.</FONT><U></HTML>"
				: "<HTML><B>support@jidesoft.com</B><BR>RE: Alert Demo<BR>"
					+ "<FONT COLOR=BLUE>Hello,<BR>This is a sample alert demo. It will disappear after 2s.</FONT></HTML>";
	}

	/**
	 * Creates a JideButton with margin cleared.
	 * @param icon the Icon of the button
	 * @return the button created
	 */
	private static JideButton createButton(Icon icon) {
		JideButton button = new JideButton(icon);
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}

	/**
	 * Hides the current popup immediately, then refills it for the new task before showing it, so
	 * a call during display restarts the alert with the new task.
	 */
	public void showAlert(JxTask task) {
		alert.hidePopupImmediately();
		setTask(task);
		alert.showPopup(0);
	}


    /**
     * Shared by all three buttons, including the trash button; each one only hides the popup at
     * once.
     */
    class CloseActionWatcher implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			alert.hidePopupImmediately();
		}
    }

    /**
     * Swaps the message text as the pointer enters and leaves; a click does nothing.
     */
    class MessageLabelMouseWatcher extends MouseAdapter {
		public void mouseEntered(MouseEvent e) {
			messageLabel.setText(buildMessage(true));
		}

		public void mouseExited(MouseEvent e) {
			messageLabel.setText(buildMessage(false));
		}

		public void mouseClicked(MouseEvent e) {
		}
    }
}
