/*
 * Adapts a TCPConnection to the InputStream interface by forwarding every read to the connection.
 */
package com.obmevel.wallcooler.core.service.TCPRouting;

import com.obmevel.net.tcp.TCPConnection;
import com.obmevel.util.log.JxLogger;

import java.io.IOException;
import java.io.InputStream;

public class TCPConnectionInputStream extends InputStream 
{
	private JxLogger logger = new JxLogger();
	
	public TCPConnection m_pTCPConnection = null;
	
	public TCPConnectionInputStream( TCPConnection pTCPConnection )
	{
		m_pTCPConnection = pTCPConnection;
	}


	public int read() throws IOException 
	{
		int ret = 0;
		byte[] buffer = new byte[1];
		int size = m_pTCPConnection.read(buffer, 0, 1);
		if( size == 1 ){
			// Masking with 0xFF maps the signed byte into 0..255, so byte -1 becomes 255 and data
			// is never confused with the -1 end-of-stream value.
			ret = buffer[0] & 0xFF;
		}
		else
		{
			// Any result other than exactly one byte, including 0 or -1, closes the connection and
			// throws instead of returning -1.
			logger.logWarn("Read", "readByte failed, invalid size", "Size", Integer.valueOf(size) );
			m_pTCPConnection.close();
			throw new IOException("read() failed: End of file (invalid size)");
		}
		return ret;
	}


	public int read(byte[] b, int off, int len) throws IOException 
	{
		return m_pTCPConnection.read( b, off, len );
	}
}
