/*
 * Shows the sockets of a bridge as a list on the left and the statistics of the selected socket in
 * a SocketStatusPanel on the right. setBridge first fills the list with the sockets the socket
 * manager already has, then registers a watcher that adds and removes list entries as sockets
 * attach and detach. When the list selection changes, the chosen socket is passed to the status
 * panel. The owner drives refreshes by calling updateTimer, which the panel forwards to the status
 * panel for whichever socket is currently shown.
 */
package com.obmevel.wallcooler.ui2.socket;

import com.obmevel.net.JxSocket;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeConnectionManagerListener;
import com.obmevel.wallcooler.log.WCCLogUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SocketManagerStatusPanel extends JPanel
{

  private JPanel splitPanel;
  private JPanel statusHolder;
  private JScrollPane listScrollPane;
  /**
   * Displays listModel, in which each entry wraps one socket.
   */
  private JList socketList;
  private DefaultListModel listModel;
  private SocketStatusPanel statusPanel;

  public SocketManagerStatusPanel()
  {
    super();
    initialize();
  }

  /**
   * buildUi must run first because the later steps dereference splitPanel, statusHolder and
   * socketList, which stay null until buildUi assigns them.
   */
  private void initialize()
  {
    buildUi();
    listModel = new DefaultListModel();
    statusPanel = new SocketStatusPanel();

    setOpaque(false);
    setLayout(new BorderLayout());
    add(splitPanel, BorderLayout.CENTER);
    statusHolder.setLayout(new BorderLayout());
    statusHolder.add(statusPanel, BorderLayout.CENTER);

    socketList.setModel(listModel);
    // With single selection, getSelectedValue names at most one socket, so the status panel
    // follows exactly one connection.
    socketList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    socketList.addListSelectionListener(new ListSelectionWatcher());
  }

  /**
   * Requires a non-null bridge. Each call appends the manager's current sockets and registers one
   * more watcher, so a second call with the same bridge would list every existing socket twice.
   */
  public void setBridge(Bridge bridge)
  {
    Enumeration<JxSocket> sockets = bridge.getSocketManager().getSockets(); // attached before the view
    while (sockets.hasMoreElements())
      listModel.addElement(new SocketListElement(sockets.nextElement()));
    bridge.getSocketManager().addListener(new BridgeConnectionManagerWatcher());
  }

  /**
   * Only the socket selected in the list is refreshed; nothing here runs on its own, so the caller
   * sets the refresh rate.
   */
  public void updateTimer()
  {
    statusPanel.updateTimer();
  }

  class ListSelectionWatcher implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent event)
    {
      // The selected value is null when nothing is selected, for example after the selected entry
      // is detached. In that case the status panel is given null and shows its empty state.
      SocketListElement element = (SocketListElement)socketList.getSelectedValue();
      JxSocket socket = element != null ? element.getSocket() : null;
      statusPanel.setSocket(socket);
    }
  }

  /**
   * JList's default renderer shows toString, so this wrapper controls the text of each row while
   * keeping the socket reachable for selection and removal.
   */
  class SocketListElement
  {
    private JxSocket socket = null;

    public SocketListElement(JxSocket socket)
    {
      super();
      this.socket = socket;
    }

    public JxSocket getSocket()
    {
      return socket;
    }

    @Override
    public String toString()
    {
      // The row text is only the formatted socket type, so two sockets of the same type appear as
      // identical rows.
      return WCCLogUtil.formatSocketType(getSocket().getType());
    }
  }

  class BridgeConnectionManagerWatcher implements BridgeConnectionManagerListener
  {
    @Override
    public void onSocketAttached(Bridge source, JxSocket socket)
    {
      synchronized (this)
      {
        listModel.addElement(new SocketListElement(socket));
      }
    }

    @Override
    public void onSocketDetached(Bridge source, JxSocket socket)
    {
      synchronized (this)
      {
        SocketListElement element = null;
        Enumeration enumeration = listModel.elements();
        while (enumeration.hasMoreElements())
        {
          element = (SocketListElement)enumeration.nextElement();
          // The match uses reference identity, not equals, so only the wrapper holding this exact
          // socket object is removed.
          if (socket == element.getSocket())
          {
            listModel.removeElement(element);
          }
        }
      }
    }
  }

  /**
   * Builds a one-row, two-column grid. Column 0 is the titled list panel, with a preferred width
   * of 180 and a maximum of 200. Column 1 holds the status panel and wants to grow, so it takes
   * any extra width.
   */
  private void buildUi()
  {
    final JPanel rootPanel;
    rootPanel = new JPanel();
    splitPanel = rootPanel;
    rootPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 2, 2, false, false));
    rootPanel.setOpaque(false);
    final JPanel holderPanel;
    holderPanel = new JPanel();
    statusHolder = holderPanel;
    holderPanel.setOpaque(false);
    rootPanel
        .add(holderPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
            GridConstraints.FILL_BOTH,
            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
            null, null, null));
    final JPanel listPanel;
    listPanel = new JPanel();
    listPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    listPanel.setOpaque(false);
    rootPanel
        .add(listPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
            GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(180, -1),
            new Dimension(200, -1)));
    // The scroll pane has a preferred width of 100 inside this panel; the 180/200 limits on
    // listPanel decide the column's final width.
    listPanel.setBorder(BorderFactory.createTitledBorder("Available Connections"));
    final JScrollPane scrollPane;
    scrollPane = new JScrollPane();
    listScrollPane = scrollPane;
    listPanel
        .add(scrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
            GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
            null, new Dimension(100, -1),
            null));
    final JList list;
    list = new JList();
    socketList = list;
    scrollPane.setViewportView(list);
  }

}
