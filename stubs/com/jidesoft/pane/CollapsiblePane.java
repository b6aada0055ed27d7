/*
 * Stand-in for the commercial JIDE Components CollapsiblePane (not available here): a title bar (icon, title and
 * an optional component at its right) above a content pane; clicking the title bar folds the content away unless
 * the pane is not collapsible.
 */
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CollapsiblePane extends JPanel {
	private static final Color TITLE_BACKGROUND = new Color(214, 223, 247);
	private static final Color EMPHASIZED_BACKGROUND = new Color(33, 93, 198);

	private JPanel titlePanel = new JPanel(new BorderLayout());
	private JLabel titleLabel = new JLabel();
	private JPanel contentPane = new JPanel();
	private boolean collapsible = true;

	public CollapsiblePane() {
		super(new BorderLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0),
				BorderFactory.createLineBorder(TITLE_BACKGROUND)));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		titlePanel.setBackground(TITLE_BACKGROUND);
		contentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		titlePanel.add(titleLabel, BorderLayout.CENTER);
		titlePanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (collapsible) {
					contentPane.setVisible(!contentPane.isVisible());
					revalidate();
				}
			}
		});
		add(titlePanel, BorderLayout.NORTH);
		add(contentPane, BorderLayout.CENTER);
	}

	public Container getContentPane() {
		return contentPane;
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public void setTitleIcon(Icon icon) {
		titleLabel.setIcon(icon);
	}

	public void setTitleComponent(JComponent component) {
		titlePanel.add(component, BorderLayout.EAST);
	}

	public void setEmphasized(boolean emphasized) {
		titlePanel.setBackground(emphasized ? EMPHASIZED_BACKGROUND : TITLE_BACKGROUND);
		titleLabel.setForeground(emphasized ? Color.white : null);
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (!collapsible)
			contentPane.setVisible(true);
	}

	/**
	 * Ignored: this stub folds at once, unlike JIDE, where the steps set the collapse animation.
	 */
	public void setSteps(int steps) {
	}

	/**
	 * Ignored: no focus mark is ever painted on the title.
	 */
	public void setFocusPainted(boolean painted) {
	}

	public Dimension getMaximumSize() {
		// keep the preferred height in the CollapsiblePanes column
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
}
