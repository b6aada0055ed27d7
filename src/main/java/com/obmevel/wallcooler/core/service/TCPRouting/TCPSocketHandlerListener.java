/*
 * Callback through which a handler's reader hands over each chunk it read.
 */
package com.obmevel.wallcooler.core.service.TCPRouting;

public interface TCPSocketHandlerListener
{
    public void onDataReceived(TCPSocketHandler tcpSocketHandler, byte[] bData, int iLength);
}
