/*
 * Stand-in for the commercial JIDE Components IPTextField (not available here): a text field for a dotted IPv4
 * address that accepts only digits and dots.
 */
package com.jidesoft.field;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class IPTextField extends JTextField {
	public IPTextField() {
		super(15);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				if (text == null || text.matches("[0-9.]*"))
					super.replace(fb, offset, length, text, attrs);
			}
		});
	}
}
