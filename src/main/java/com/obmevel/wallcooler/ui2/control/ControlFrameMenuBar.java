/*
 * A menu bar of buttons that act on whatever object the control frame has selected. A selection
 * arrives through setSelectedDisplayPanel or setSelectedObject. When the selection is a Bridge,
 * the bar listens to it, and updateActions hands that bridge, or null, to the start/stop and
 * remove actions, together with the panel if it is a BridgeDisplayPanel. Status changes on the
 * watched bridge re-run updateActions.
 */
package com.obmevel.wallcooler.ui2.control;

import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeListener;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.ui2.action.BridgeRemoveAction;
import com.obmevel.wallcooler.ui2.action.BridgeStartAllAction;
import com.obmevel.wallcooler.ui2.action.BridgeStartStopAction;
import com.obmevel.wallcooler.ui2.action.WallCoolerHelpAction;
import com.obmevel.wallcooler.ui2.bridge.BridgeDisplayPanel;
import com.jidesoft.swing.JideButton;

import java.awt.Container;

import javax.swing.Box;
import javax.swing.JMenuBar;

public class ControlFrameMenuBar extends JMenuBar
{
	private JideButton startStopButton = new JideButton();
	private JideButton startAllButton = new JideButton();
	private JideButton stopAllButton = new JideButton();
	private JideButton removeButton = new JideButton();
	private JideButton helpButton = new JideButton();

	private Object selectedObject = null;
	private ControlDisplayPanel displayPanel = null;
	/**
	 * A single watcher instance is used, so each remove call matches the earlier add.
	 */
	private BridgeWatcher bridgeWatcher = new BridgeWatcher();
	private BridgeStartStopAction startStopAction = null;
	private BridgeRemoveAction removeAction = null;
	
	public ControlFrameMenuBar()
	{
		// Add buttons

		startStopAction = new BridgeStartStopAction();
		startStopAction.setUpdateName(false);
		startStopButton.setAction(startStopAction);
		
		removeAction = new BridgeRemoveAction();
		removeAction.setUpdateName(false);
		removeButton.setAction(removeAction);
		
		helpButton.setAction(new WallCoolerHelpAction("CONTEXT_CONTROL"));

		BridgeStartAllAction startAllAction = new BridgeStartAllAction();
		startAllAction.setUpdateName(false);
		// One action class serves both the start-all and stop-all buttons, told apart only by
		// setType.
		startAllAction.setType(0);
		startAllButton.setAction(startAllAction);

		BridgeStartAllAction stopAllAction = new BridgeStartAllAction();
		stopAllAction.setUpdateName(false);
		stopAllAction.setType(1);
		stopAllButton.setAction(stopAllAction);
		
		// The bridge count is checked once, at construction; later changes in the count do not add
		// or remove these buttons.
		boolean bShowStartStopAll = (WallCoolerManager.getDefaultInstance().getBridgeManager().getBridgeCount() > 1);
		Container ct = this;
		if (bShowStartStopAll)
		{
			ct.add(startAllButton);
			ct.add(stopAllButton);
		}
		ct.add(startStopButton);
		ct.add(removeButton);
		// The glue pushes the help button to the far right.
		ct.add(Box.createHorizontalGlue());
		ct.add(helpButton);

		// Nothing is selected yet, so the actions start with a null bridge.
		updateActions();
	}
	
	private void updateActions()
	{
		Object obj = getSelectedObject();
		// A null or non-Bridge selection hands null to both actions.
		Bridge bridge = ((obj instanceof Bridge) ? (Bridge)obj : null);
		BridgeDisplayPanel panel = (displayPanel instanceof BridgeDisplayPanel) ? (BridgeDisplayPanel)displayPanel : null;
		
		startStopAction.setBridge(bridge, panel);
		removeAction.setBridge(bridge);
	}
	
	public void clearSelection()
	{
		setSelectedObject(null);
	}
	
	public void setSelectedDisplayPanel( ControlDisplayPanel displayPanel)
	{
		this.displayPanel = displayPanel;
		
		// The panel must be non-null here, since its object becomes the new selection.
		setSelectedObject(displayPanel.getObject());
	}

	public ControlDisplayPanel getDisplayPanel()
	{
		return displayPanel;
	}
	
	public void setSelectedObject(Object obj)
	{
		// Remove listeners
		
		Object objOld = getSelectedObject();
		// The watcher is detached from the old bridge first; otherwise that bridge would keep
		// sending it events after the selection moves on.
		if (objOld instanceof Bridge)
			((Bridge)objOld).removeBridgeListener(bridgeWatcher);

		// Store object
		
		selectedObject = obj;
		
		// Add listeners
		
		if (obj instanceof Bridge)
			((Bridge)obj).addBridgeListener(bridgeWatcher);
				
		// The actions are refreshed on every call, even when the same object is selected again.
		updateActions();
	}
	
	private Object getSelectedObject()
	{
		return selectedObject;
	}
	
	//-------------------------------------------------------------------------
	// Inner Classes - Bridge Watcher
	//-------------------------------------------------------------------------

	class BridgeWatcher implements BridgeListener
	{
		public void onServiceRegistered(Bridge b, WCService service)
		{			
		}
		public void onServiceUnregistered(Bridge b, WCService service)
		{
		}
		public void onSettingsChanged(Bridge b)
		{
		}
		/**
		 * Of the bridge events, only a status change refreshes the actions; the other three are
		 * ignored.
		 */
		public void onStatusChanged(Bridge b, int iOldStatus, int iNewStatus)
		{
			updateActions();
		}
	};

}
