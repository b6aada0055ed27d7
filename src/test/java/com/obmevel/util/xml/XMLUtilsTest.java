package com.obmevel.util.xml;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLUtilsTest
{
	@Test(expected = IOException.class)
	public void saveReportsAStreamThatCannotBeWritten() throws Exception
	{
		Document doc = XMLUtils.createDocument();
		doc.appendChild(doc.createElement("WallCooler"));
		// Every write fails, so saveDocument must pass the IOException on.
		XMLUtils.saveDocument(doc, new OutputStream() {
			public void write(int b) throws IOException
			{
				throw new IOException("No space left on device");
			}
		});
	}
}
