/*
 * An action for a control-frame button. It shows its display panel as the only content of the
 * frame's docking workspace and tells the command bar which panel is selected, so the bar's bridge
 * actions follow the shown panel. The panel and the command bar can be replaced after
 * construction.
 */
package com.obmevel.wallcooler.ui2.control;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class ControlButtonAction extends AbstractAction
{
	private WallCoolerControlFrame controlFrame = null;
	private ControlDisplayPanel displayPanel = null;
	/**
	 * This is optional; when it is null, a click only swaps the workspace.
	 */
	private ControlFrameMenuBar commandBar = null;
	
	public ControlButtonAction(WallCoolerControlFrame cf, String strName, Icon icon, ControlDisplayPanel displayPanel)
	{
		super(strName, icon);
		controlFrame = cf;
		setDisplayPanel(displayPanel);
	}

	public void setCommandBar( ControlFrameMenuBar commandBar)
	{
		this.commandBar = commandBar;
	}

	public ControlFrameMenuBar getCommandBar()
	{
		return commandBar;
	}
	
	public void setDisplayPanel( ControlDisplayPanel displayPanel)
	{
		this.displayPanel = displayPanel;
	}

	public ControlDisplayPanel getDisplayPanel()
	{
		return displayPanel;
	}
	
	WallCoolerControlFrame getControlFrame()
	{
		return controlFrame;
	}

    public void actionPerformed(ActionEvent e)
    {
    	
    	WallCoolerControlFrame cf = getControlFrame();
    	ControlFrameMenuBar cmdbar = getCommandBar();
    	ControlDisplayPanel p = getDisplayPanel();
    	
    	// A null panel makes the click do nothing.
    	if (p != null)
    	{
    		// Make sure the default tab of the panel is selected
        	p.resetSelectedTab();
        	
        	// Make sure we show the selected control
        	cf.getDockingManager().getWorkspace().removeAll();
        	cf.getDockingManager().getWorkspace().add(p, BorderLayout.CENTER);
        	cf.getDockingManager().getWorkspace().invalidate();
        	cf.getDockingManager().getWorkspace().validate();
        	cf.getDockingManager().getWorkspace().repaint();
        	
        	// The bar takes its selection from the panel's object.
        	if (cmdbar != null)
        		cmdbar.setSelectedDisplayPanel(p);
    	}
    }
}
