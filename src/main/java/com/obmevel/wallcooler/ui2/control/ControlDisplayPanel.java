package com.obmevel.wallcooler.ui2.control;

import com.obmevel.wallcooler.ui2.action.WallCoolerHelpAction;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.NullJideButton;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Renders a view that can be displayed on the main window as a central docking
 * window.
 *
 */
public abstract class ControlDisplayPanel extends JPanel
{
	/**
	 * ControlFrameMenuBar reads this through getObject; only a Bridge enables its bridge actions.
	 */
	private Object object = null;
	
	/**
	 * Sets an important object that can represent this control. This can be
	 * any type of object; a Computer, a Bridge, etc...
	 */
	public void setObject(Object obj)
	{
		object = obj;
	}
	
	/**
	 * No-op hook; subclasses override it as needed.
	 */
	public void updateObject()
	{
	}

	/**
	 * No-op hook; subclasses override it as needed.
	 */
	public void updateTimer()
	{
	}
	
	/**
	 * Resets which tab should be selected by default, if this control has any.
	 */
	public abstract void resetSelectedTab();
	
	public Object getObject()
	{
		return object;
	}
	
	protected CollapsiblePanes createCollapsiblePanes()
	{
		return new CollapsiblePanes();
	}
	
	protected CollapsiblePane createCollapsiblePane( Icon icon, String strName)
	{
		return createCollapsiblePane(icon, strName, null);
	}
	
	/**
	 * A null strHelp gives a pane with no help link in its title.
	 */
	protected CollapsiblePane createCollapsiblePane( Icon icon, String strName, String strHelp)
	{
		final CollapsiblePane p = new CollapsiblePane();
		p.setTitle(strName);
		p.setTitleIcon(icon);
		p.getContentPane().setLayout(new BorderLayout());
		// One step, so expand and collapse happen without a visible animation.
		p.setSteps(1);
		p.setFocusPainted(false);
		
		if (strHelp != null)
		{
			NullJideButton btnHelp = new NullJideButton();
	        btnHelp.setText(null);
	        btnHelp.setButtonStyle(JideButton.HYPERLINK_STYLE);
	        btnHelp.setBorder(new EmptyBorder(0, 0, 0, 0));
	        btnHelp.setMargin(new Insets(0, 0, 0, 0));
	        btnHelp.setAction(new WallCoolerHelpAction(strHelp));
	        p.setTitleComponent(btnHelp);
		}
		
		return p;
	}
}
