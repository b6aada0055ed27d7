package com.obmevel.util.log;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;

import org.junit.Test;

public class JxLoggerTest
{
	@Test
	public void loggerIsSerializedAndLogsWhenReadBack() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The logger is written and read back in memory. The copy must report INFO as loggable and
		// log without error.
		out.writeObject(new JxLogger("com.obmevel.util.log.JxLoggerTest"));
		out.close();

		JxLogger read = (JxLogger) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertTrue(read.isLoggable(Level.INFO));
		read.logInfo("Test", "Read back");
	}
}
