/*
 * A modal dialog that asks for a remote computer name or full share path and passes it to
 * BridgeToolsManager to open file sharing on that computer. Pressing Connect disables the input,
 * shows a status line and starts a worker thread, so the blocking call runs off the event thread.
 * The worker posts its result back to the event thread: on success it closes the dialog, and on
 * failure it re-enables the input and shows the error. When the constructor gets a path, showing
 * the dialog clicks Connect first, so the attempt starts as soon as it opens. The field, the
 * Connect button and the status label are shared by the actions, the worker thread and setVisible.
 */
package com.obmevel.wallcooler.ui2.bridge.tools;

import com.obmevel.ui.util.JxDialogUtil;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.bridge.BridgeToolsManager;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.help.HelpBroker;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.JideOptionPane;
import com.jidesoft.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FileSharingToolDialog extends StandardDialog
{
	private JTextField computerField = new JTextField();
	private JButton connectButton = new JButton();
	/**
	 * Set only when the constructor receives a non-null path, and read in setVisible.
	 */
	private boolean autoConnect = false;
	/**
	 * Starts as a single space rather than empty, so the label holds a line of text height when
	 * the dialog is laid out; a failed attempt clears it to "".
	 */
	private JLabel statusLabel = new JLabel(" ");
	
	//*************************************************************************
	// Static Interface
	//*************************************************************************

	public static void showFileSharingWindow(String strComputerPath)
	{		
		// Create
		FileSharingToolDialog dlg = new FileSharingToolDialog(
				WallCoolerFrame2.getInstance(),
				strComputerPath);
		dlg.setResizable(false);
		dlg.pack();

		// Place in center of parent and show
		JxDialogUtil.centerDialog(dlg, WallCoolerFrame2.getInstance());
		// The dialog is modal, so this call blocks until the dialog is closed.
		dlg.setVisible(true);
	}
	
	//*************************************************************************
	// Constructor
	//*************************************************************************
	public FileSharingToolDialog(Frame owner, String strPath)
	{
		// The third argument makes the dialog modal.
		super(owner, "Remote File Sharing", true);
		setIconImage(IconFactory.getImageIcon("icons/tools/netsharing-on", "small").getImage());
		
		// A null path, as main passes, leaves the field empty and auto-connect off.
		if (strPath != null)
		{
			computerField.setText(strPath);
			autoConnect = true;
		}
	}
	
    public void setVisible(boolean b)
	{
    	// The click must come before super.setVisible, because a modal show does not return until
    	// the dialog closes. The worker's result then arrives through invokeLater while the dialog
    	// is up. Hiding the dialog (b false) never clicks.
    	if (autoConnect && b)
    		connectButton.doClick();
    	
    	super.setVisible(b);
	}

	//*************************************************************************
	// Override from base class
	//*************************************************************************
    
	public JComponent createBannerPanel()
    {
		BannerPanel titlePanel=new BannerPanel();	
        titlePanel.setBorder(new EmptyBorder(5, 10, 5, 40));
        titlePanel.setGradientPaint(new Color(173, 191, 255), new Color(41, 71, 218), false);
        titlePanel.setTitleFont(new Font("Tahoma", Font.PLAIN, 18));
        titlePanel.setSubTitleFont(new Font("Tahoma", Font.BOLD, 24));
        titlePanel.setTitle("Remote File Sharing");
        titlePanel.setTitleColor(Color.WHITE);
        titlePanel.setSubtitle("Connection");
        titlePanel.setSubTitleIndent(0);
        titlePanel.setSubTitleColor(Color.WHITE);
        titlePanel.setTitleIcon(IconFactory.getImageIcon("icons/tools/netsharing-on", "large"));
        titlePanel.setTitleIconLocation(SwingConstants.WEST);				
		titlePanel.lazyInitialize();
		
		return titlePanel;
    }
	
	public ButtonPanel createButtonPanel()
    {
		ButtonPanel p = new ButtonPanel(SwingConstants.RIGHT, 0);
		p.setBorder(new EmptyBorder(10, 10, 5, 10));
		
		JButton cancelButton = new JButton();
		JButton helpButton = new JButton();
        // The connect button is a field, so setVisible and the worker thread act on the same
        // instance that this panel shows.
        connectButton.setName("Connect");
		cancelButton.setName("CANCEL");
		helpButton.setName("HELP");
		p.addButton(connectButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		p.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
		p.addButton(helpButton, ButtonPanel.HELP_BUTTON);

        connectButton.setAction(new ConnectAction());
		cancelButton.setAction(new CancelAction());
		helpButton.setAction(new HelpAction());

		// Cancel becomes the dialog's default cancel action and Connect its default action; the
		// root-pane default button below also makes Enter press Connect.
		setDefaultCancelAction(cancelButton.getAction());
        setDefaultAction(connectButton.getAction());
		
		getRootPane().setDefaultButton(connectButton);
		
		return p;
    }
	
	public JComponent createContentPanel()
    {
		JPanel p = new JPanel();
        p.setBorder(new EmptyBorder(10, 10, 10, 10));
		p.setLayout(new BorderLayout());
		
		JLabel desc = new JLabel();
		// HTML lets the label break lines; the two trailing breaks leave space above the entry
		// row.
		desc.setText("" +
				"<html>" +
				"Enter the name of a computer on the remote network (eg: MYCOMPUTER)." +
				"<br/>You can also enter a full mapping name (eg: \\\\MYCOMPUTER\\MyData)." +
				"<br/><br/>" +
				"</html>");
		p.add(desc, BorderLayout.NORTH);

		JPanel entry = new JPanel();
        computerField.setColumns(30);
        entry.setLayout(new FlowLayout(FlowLayout.LEFT));
		entry.add(new JLabel("Computer:"));
		entry.add(computerField);
		p.add(entry, BorderLayout.CENTER);
		
		p.add(statusLabel, BorderLayout.SOUTH);
		
		// The computer field takes the focus when the dialog opens.
		setInitFocusedComponent(computerField);
		
		return p;
    }
		
	//*************************************************************************
	// Main
	//*************************************************************************
	
	public static void main (String[] args)
	{
		// With a null path the dialog opens empty, and nothing connects until the user presses
		// Connect.
		showFileSharingWindow(null);
	}

	//*************************************************************************
	// Cancel Action
	//*************************************************************************

	class CancelAction extends AbstractAction
	{
		public CancelAction()
		{
			super("Cancel");
		}
		public void actionPerformed(ActionEvent e)
		{
			// The cancelled result is recorded before the dialog is hidden and disposed.
			setDialogResult(StandardDialog.RESULT_CANCELLED);
			setVisible(false);
			dispose();
			
		}
	}

	//*************************************************************************
	// Help Action
	//*************************************************************************

	class HelpAction extends AbstractAction
	{
		public HelpAction()
		{
			super("Help");
		}
		public void actionPerformed(ActionEvent e)
		{
			HelpBroker.showHelp("HELP_TOOL_FILESHARING");
		}
	}
	
	//*************************************************************************
	// Threads
	//*************************************************************************

	class FileSharingOpenerThread extends JxThread
	{
		/**
		 * Holds the field text copied on the event thread when Connect was pressed.
		 */
		String m_strPath = null;
		
		public FileSharingOpenerThread(String strPath)
		{
			m_strPath = strPath;
		}
		
		public void run()
		{
			// Runs on the worker thread. A null return means success; otherwise the Throwable
			// describes the failure.
			final Throwable x = BridgeToolsManager.startRemoteComputerFileSharing(m_strPath);
			// On the event thread, after the dialog (shown there) is up
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Success records the affirmed result and hides the dialog, which ends the
					// blocked modal show.
					if (x == null)
					{
						// We close our dialog immediately.
				
						setDialogResult(StandardDialog.RESULT_AFFIRMED);
						setVisible(false);
						dispose();
					}
					else
					{
						// Undoes the disabling that ConnectAction did, so the user can edit the
						// name and try again.
						computerField.setEnabled(true);
						connectButton.setEnabled(true);
						statusLabel.setText("");
				
						// If the dialog was already closed, for example by Cancel while the
						// attempt ran, no error box is shown.
						if (FileSharingToolDialog.this.isVisible())
						{
							String strReason = x.getMessage();
							// Format message better
							if (strReason != null)
							{
								strReason = strReason.replaceFirst("file:", "");
								strReason = strReason.replace('/', '\\');
							}
					
							// Tell user we failed
							JideOptionPane.showMessageDialog(
								FileSharingToolDialog.this,							// parent
								strReason,											// message
								"Remote File Sharing Failed",						// title
								JideOptionPane.ERROR_MESSAGE);						// message type
						}
					}
				}
			});
		}
	}
		
	//*************************************************************************
	// Connect Action
	//*************************************************************************

	class ConnectAction extends AbstractAction
	{
		public ConnectAction()
		{
			super("Connect");
		}

		public void actionPerformed(ActionEvent e)
		{
			// The text is read once here, on the event thread; the worker uses only this copy.
			String strSharePath = computerField.getText();
			
			// Relatively long blocking function. Disable until done
			computerField.setEnabled(false);
			connectButton.setEnabled(false);
			statusLabel.setText("Attempting to connect to " + computerField.getText() + "...");
			
			// Go off and open it on a second thread.
			FileSharingOpenerThread t = new FileSharingOpenerThread(strSharePath);
			// start returns at once, leaving the event thread free to update the UI while the
			// connection is attempted.
			t.start();
		}
	}
}
