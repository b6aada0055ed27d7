/*
 * Moves one routed session's bytes between a local stream pair and its service. The pair comes
 * either from a real socket through setSocket or from a state machine connection through
 * setTCPConnection, and which one was set decides isClientSocket. start launches a reader thread
 * that reads up to one bridge chunk at a time and hands it to the listener, while writeData pushes
 * bridge bytes into the local stream. When the reader hits end of stream or an I/O error while
 * running, it stops the handler and reports through handleLocalSocketClosed.
 */
package com.obmevel.wallcooler.core.service.TCPRouting;

import com.obmevel.net.JxSocketDataChunk;
import com.obmevel.net.tcp.TCPConnection;
import com.obmevel.util.IntegerUtils;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.SocketUtil;
import com.obmevel.util.thread.JxThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.zip.CRC32;

public class TCPSocketHandler 
{
    private JxLogger logger = new JxLogger();
    
    private static int idCounter = 0;
    /**
     * -1 until setID; the service uses it as both the table key and the bridge session ID.
     */
    private int handlerId = -1;
    private java.net.Socket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;

    private TCPConnection tcpConnection = null;
    
    private TCPRoutingService service = null;
    
    private TCPSocketHandlerListener listener = null;
    
    /**
     * Running CRCs and totals over bytes read and written since the last start; they are updated
     * only while FINEST logging is on.
     */
    private CRC32 readCrc = new CRC32();
    private CRC32 writeCrc = new CRC32();
    private int readCount = 0;
    private int writeCount = 0;
    private long readTotal = 0;
    private long writeTotal = 0;
    
    public TCPSocketHandler(TCPRoutingService service)
    {
        setService(service);
    }
    
    public void setService(TCPRoutingService service)
    {
        this.service = service;
    }
    
    public TCPRoutingService getService()
    {
        return service;
    }
    
    /**
     * Returns 1 on the first call and one more on each later call; the static counter is shared by
     * all handlers and never reset.
     */
    public static int generateID()
    {
        return ++idCounter;
    }
    
    public void setID(int id)
    {
        handlerId = id;
    }
    
    public int getID()
    {
        return handlerId;
    }
    
    /**
     * Both streams are taken from the socket here, and getting them throws IOException, for
     * example when the socket is already closed.
     */
    public void setSocket(java.net.Socket socket)
            throws IOException
    {
        this.socket = socket;
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
    }
    
    public Socket getSocket()
    {
        return socket;
    }
    
    private OutputStream getOutputStream()
    {
        return outputStream;
    }
    
    private InputStream getInputStream()
    {
        return inputStream;
    }
    
    public boolean isClientSocket()
    {
        return getTCPConnection() == null;
    }
    
    /**
     * Stream adapters over the connection let the reader and writeData treat both handler kinds
     * alike.
     */
    public void setTCPConnection(TCPConnection tcpConnection)
    {
        this.tcpConnection = tcpConnection;
        outputStream = new TCPConnectionOutputStream(tcpConnection);
        inputStream = new TCPConnectionInputStream(tcpConnection);
    }
    
    public TCPConnection getTCPConnection()
    {
        return tcpConnection;
    }
    
    // Start / Stop
    
    public void start()
    {
        // Counters restart so the totals cover this run only; the listener must be set first,
        // since the reader calls it without a null check.
        resetCounters();
        startRunner();
    }
    
    /**
     * Stops the reader first, then closes the connection or socket; closing a socket makes a read
     * blocked on it throw.
     */
    public void stop()
    {
        stopRunner();
        
        TCPConnection connection = getTCPConnection();
        if (connection != null)
            connection.close();
        Socket socket = getSocket();
        if(socket != null)
            SocketUtil.closeImmediately(socket);
    }
    
    
    public void setListener(TCPSocketHandlerListener listener)
    {
        this.listener = listener;
    }
    
    public TCPSocketHandlerListener getListener()
    {
        return listener;
    }
    
    
    
    public void writeData(byte[] bData, int iOffset, int iLength)
            throws IOException
    {
        getOutputStream().write(bData, iOffset, iLength);
        
        if (logger.isLoggable(Level.FINEST))
        {
            writeCrc.update(bData, iOffset, iLength);
            writeTotal += iLength;
            writeCount++;
            logger.logFinest("Socket", "WriteData", new String[] { "ID", "TotalCount", "TotalSize", "TotalCRC" }, new Object[] { JxLogger.getID(getID()), JxLogger.getIntL(writeCount),  IntegerUtils.toString(writeTotal, 12), Long.valueOf(writeCrc.getValue()) });
        }
    }
    
    public int readData(byte[] bData, int iOffset, int iMaxLength)
            throws IOException
    {
        // -1 means end of stream and is handled by the reader; a read of 0 bytes leaves the
        // counters unchanged.
        int i = getInputStream().read(bData, iOffset, iMaxLength);
        if (logger.isLoggable(Level.FINEST) && i > 0)
        {
            readCrc.update(bData, iOffset, i);
            readTotal += i;
            readCount++;
            logger.logFinest("Socket", "ReadData", new String[] { "ID", "TotalCount", "TotalSize", "TotalCRC" }, new Object[] { JxLogger.getID(getID()), JxLogger.getIntL(readCount),  IntegerUtils.toString(readTotal, 12), Long.valueOf(readCrc.getValue()) });
        }
        return i;
    }
    
    private void resetCounters()
    {
        readCrc.reset();
        writeCrc.reset();
        readCount = 0;
        writeCount = 0;
        readTotal = 0;
        writeTotal = 0;
    }
    
    
    
    /*************************************************************************************************
     * Runner
     ************************************************************************************************/
    
    private SocketRunner runner = null;
    /**
     * Only one reader exists at a time: a second start while one is running does nothing.
     */
    private synchronized void startRunner()
    {
        if (runner == null)
        {
            runner = new SocketRunner();
            runner.start();
        }
    }
    
    private synchronized void stopRunner()
    {
        if (runner != null)
        {
            runner.stop();
            runner = null;
        }
    }
    
    class SocketRunner extends JxThread
    {
        @Override
        public void run()
        {
            try
            {
                // One buffer is reused for every read, so the listener must use the bytes before
                // it returns.
                int iSize = JxSocketDataChunk.DATA_MAX_SIZE;
                byte[] send_buffer = new byte[iSize];
                // Read Data from InputStream and send to Bridge
                // Loop
                
                while (isRunning())
                {
                    int i = TCPSocketHandler.this.readData(send_buffer, 0, iSize);
                    // End of stream becomes an IOException so it takes the same close path as a
                    // read error.
                    if (i < 0)
                        throw new IOException("End of stream reached.");
                    if (i > 0)
                    {
                        TCPSocketHandler.this.listener.onDataReceived(TCPSocketHandler.this, send_buffer, i);
                    }
                }
            }
            catch (java.io.IOException e)
            {
                // Errors after stop are ignored; only a reader that is still running stops the
                // handler and reports the closed socket.
                if (isRunning())
                {
                    TCPSocketHandler.this.logger.log(Level.FINE, "Socket", "Handler IO failed", "ID", JxLogger.getID(TCPSocketHandler.this.getID()), e, false);
                    TCPSocketHandler.this.stop();
                    TCPSocketHandler.this.getService().handleLocalSocketClosed(TCPSocketHandler.this);
                    // Inform Socket Closed
                }
            }
        }
    }
}
