/*
 * Adapts a TCPConnection to the OutputStream interface. Each write goes straight to the
 * connection, and this class keeps no buffer of its own.
 */
package com.obmevel.wallcooler.core.service.TCPRouting;

import com.obmevel.net.tcp.TCPConnection;

import java.io.IOException;
import java.io.OutputStream;

public class TCPConnectionOutputStream extends OutputStream 
{
	public TCPConnection m_pTCPConnection = null;
	
	public TCPConnectionOutputStream( TCPConnection pTCPConnection )
	{
		m_pTCPConnection = pTCPConnection;
	}


	public void write(int b) throws IOException 
	{	
		// The cast keeps only the low 8 bits, so write(0x1FF) sends 0xFF.
		m_pTCPConnection.write( new byte[] { (byte)b }, 0, 1 );
	}


	public void write(byte[] b, int off, int len) throws IOException 
	{
		m_pTCPConnection.write( b, off, len ); 
	}
	
	// intentionally does nothing
	public void flush() throws IOException
	{
		
	}
}
