/*
 * Static helpers for Swing panels: switching child components on or off by type, changing titles
 * and borders, clearing text fields and building hyperlink-style buttons. Both setPanelEnabled
 * overloads pass a fixed list of component classes to setComponentsEnabled. That method walks the
 * children, looks through scroll panes to their view and recurses into nested panels, so one call
 * also covers panels nested inside the given one.
 */
package com.obmevel.ui.swing;

import com.obmevel.wallcooler.ui.swing.HyperlinkActionListener;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.NullJideButton;
import com.jidesoft.swing.PartialGradientLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class JxPanelUtil {

	public JxPanelUtil() {
	}
	
	public static void setPanelEnabled(JPanel panel,
			boolean enabled) {
		
		// Passing false leaves any label that shows an icon untouched.
		setPanelEnabled(panel, enabled, false);
	}

	public static void setPanelTitle(JPanel jpnl, String title) {
		Border b = jpnl.getBorder();
		if (b instanceof TitledBorder) {
			TitledBorder tb = (TitledBorder) b;
			tb.setTitle(title);
			// Repaint so the changed title is drawn; when the border is not a TitledBorder nothing
			// changes.
			jpnl.repaint();
		}
	}

	public static void setGradientTitleBorder(JPanel panel, String title,
			Color fontColor) {
		// set border
		if (title == null) {
			// A null title reuses the current TitledBorder's text; with any other border the title
			// stays null.
			Border b = panel.getBorder();
			if (b instanceof TitledBorder) {
				title = ((TitledBorder) b).getTitle();
			}
		}
		PartialGradientLineBorder lineBorder = new PartialGradientLineBorder(
				new Color[] { new Color(0, 0, 128),
						UIManager.getColor("control") }, 2,
				PartialGradientLineBorder.NORTH);
		// The title font is a bold copy of the panel's font at the same size.
		JideTitledBorder titleBorder = new JideTitledBorder(lineBorder,
				title, JideTitledBorder.LEFT,
				JideTitledBorder.DEFAULT_POSITION, new Font(panel.getFont()
						.getName(), Font.BOLD, panel.getFont().getSize()),
				fontColor);
		panel.setBorder(titleBorder);
	}

	public static void setPanelEnabled(JPanel panel,
			boolean enabled, boolean componentIconsEnabled) {
		
		setComponentsEnabled(panel, new Class[] { JTextComponent.class,
					JComboBox.class, AbstractButton.class,
					JList.class, JTable.class, JLabel.class }, enabled,
					componentIconsEnabled);
	}
	
	public static void clearPanelTextComponents(JPanel pnl) {
		// Only direct children are cleared, not fields inside nested panels or scroll panes.
		Component[] c = pnl.getComponents();
		for (int i=0; i<c.length; i++) {
			if (c[i] instanceof JTextComponent) {
				((JTextComponent)c[i]).setText("");
			}
		}
	}
	
	public static void setComponentsEnabled(JPanel panel,
			Class[] componentClasses, boolean enabled,
			boolean componentIconsEnabled) {
		Component[] components = panel.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component c = components[i];
			
			// The scroll pane itself is left as is; only its view is toggled.
			if(c instanceof JScrollPane) {
				c = ((JScrollPane)c).getViewport().getView();
			}
			
			if (!(c instanceof JPanel)) {
				boolean bset = false;
				for (int j = 0; j < componentClasses.length; j++) {
					if (componentClasses[j].isInstance(c)) {
						bset = true;
						break;
					}
				}

				if (bset && c instanceof JLabel
						&& ((JLabel) c).getIcon() != null) {
					// A matching JLabel with an icon changes only when componentIconsEnabled is
					// true.
					bset = componentIconsEnabled;
				}

				if (bset) {
					c.setEnabled(enabled);
				}
			} else {
				setComponentsEnabled((JPanel)c, componentClasses, enabled, componentIconsEnabled);
			}
		}
	}
	
	public static NullJideButton createHyperlink(Icon icon, String text, String url) {
		NullJideButton button = new NullJideButton();
		button.setText(text);
		button.setIcon(icon);
		button.setButtonStyle(NullJideButton.HYPERLINK_STYLE);
		button.setForeground(Color.blue);
		button.addActionListener(new HyperlinkActionListener(url));
		button.setHorizontalAlignment(SwingConstants.LEFT);
		
		return button;
	}

}
