package com.obmevel.net.tcp;

/**
 * Specialized TCP sliding window to handle the sent sequence of bytes
 */
public class SNDWindow extends TCPSlidingWindow {

  public static final int POINTER_NEXT = 0;
  public static final int POINTER_ACK = 1;

  /**
   * Assumed at 65535 until the far end advertises a window.
   */
  private int remoteAvailableWindowSize = 0xffff;

  public SNDWindow(TCPConnection connection) {
    super(connection, 2);
  }

  /**
   * @param remoteAvailableWindowSize
   *            The remoteAvailableWindowSize to set.
   */
  public void setRemoteAvailableWindowSize(int remoteAvailableWindowSize) {
    this.remoteAvailableWindowSize = remoteAvailableWindowSize;
  }

  /**
   * Gets the advertised window from the far end.
   */
  public int getRemoteAvailableWindowSize() {
    return remoteAvailableWindowSize;
  }

  public int getAvailableWindowSize() {
    // Local buffer size minus unacked bytes. For example, 8192 - (3000 - 1000) = 6192.
    return (int) (getSize() - (getAbsolutePointer(POINTER_NEXT) - getAbsolutePointer(POINTER_ACK)));
  }

  /**
   * @return Returns the number of sent bytes not yet acknowledged.
   */
  public int getUnackedWindowSize() {
    return (int) (getAbsolutePointer(POINTER_NEXT) - getAbsolutePointer(POINTER_ACK));
  }

  public int getRealRemoteAvailableWindowSize() {
    // The part of the advertised window not yet used by sent bytes; it can go negative. For
    // example, ack 1000 + window 2000 - next 2500 = 500.
    return (int) (getAbsolutePointer(POINTER_ACK) + getRemoteAvailableWindowSize() - getAbsolutePointer(POINTER_NEXT));
  }

  /**
   * Adds data available for transmission
   */
  public int addData(byte[] buffer, int offset, int size) {

    int localAvailable = getAvailableWindowSize();
    int remoteAvailable = getRealRemoteAvailableWindowSize();

    // All or nothing against the remote window. Only the local space below may cut the amount
    // short.
    if (remoteAvailable < size) {
      // data cannot by written (because of window)
      return 0;
    }

    int added = Math.min(localAvailable, size);

    if (added > 0) {
      writeToBuffer(buffer, offset, added, getAbsolutePointer(POINTER_NEXT));
      // The next pointer moves only after the bytes are written.
      incAbsolutePointer(POINTER_NEXT, added);
    }

    return added;
  }

}
