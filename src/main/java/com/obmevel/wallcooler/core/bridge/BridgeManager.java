/*
 * Holds the ordered list of bridges and an id index over it, creates bridges preloaded with five
 * standard services, and starts or stops them in bulk. addBridge and removeBridge update both
 * structures under the list lock and notify BridgeManagerListeners while still holding it.
 * unserialize builds each bridge with createBridge(false), restores it from its element and then
 * calls addBridge, so an element whose id is already present is dropped. serialize writes one
 * child element per bridge under the given parent.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.wallcooler.core.Manager;
import com.obmevel.wallcooler.core.service.WCService;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BridgeManager extends Manager {
   public static final String XML_TAG_ROOT = "Bridges";

   private final Vector<Bridge> bridgeList = new Vector<Bridge>();
   /**
    * Index by bridge id; kept consistent with bridgeList only through addBridge and removeBridge.
    */
   private Hashtable<Long, Bridge> bridgesById = new Hashtable<Long, Bridge>();

   private Vector<BridgeManagerListener> listeners = new Vector<BridgeManagerListener>();

   /**
    * Returns null for an unknown id.
    */
   public Bridge getBridge(long id) {
      return bridgesById.get(new Long(id));
   }

   public Bridge createBridge() {
      return createBridge(true);
   }

   /**
    * Runs only when the manager is empty; it then adds a single auto-starting bridge.
    */
   public void checkDefaultBridge() {
      if (getBridgeCount() == 0) {
         Bridge bridge = createBridge(false);
         bridge.setName("Remote Computer");
         bridge.setAutoStart(true);

         addBridge(bridge);
      }
   }

   /**
    * Every new bridge gets the same five services. With addToManager the name number is the
    * current count plus one, so two existing bridges give "New Bridge 3", and the number can
    * repeat after removals.
    */
   public Bridge createBridge(boolean addToManager) {
      Bridge bridge = new Bridge();

      bridge.registerService(WCService.createService("NetworkManagerService"));
      bridge.registerService(WCService.createService("IPRoutingService"));
      bridge.registerService(WCService.createService("TCPRoutingService"));
      bridge.registerService(WCService.createService("NetworkDiscoveryService"));
      bridge.registerService(WCService.createService("DNSService"));

      if (addToManager) {
         bridge.setName("New Bridge " + (getBridgeCount() + 1));
         addBridge(bridge);
      }

      return bridge;
   }

   /**
    * Starts only bridges that are not yet started and have auto-start set.
    */
   public void autoStartBridges() {
      Vector allBridges = getBridges();
      for (int i = 0; i < allBridges.size(); i++) {
         Bridge bridge = (Bridge) allBridges.elementAt(i);
         if (bridge.isStarted() == false) {
            if (bridge.getAutoStart()) {
               bridge.start();
            }
         }
      }
   }

   /**
    * Stops every started bridge regardless of its auto-start flag.
    */
   public void autoStopBridges() {
      Vector allBridges = getBridges();
      for (int i = 0; i < allBridges.size(); i++) {
         Bridge bridge = (Bridge) allBridges.elementAt(i);
         if (bridge.isStarted() == true) {
            bridge.stop();
         }
      }
   }

   public boolean isAnyBridgeStarted() {
      boolean started = false;

      Enumeration<Bridge> allBridges = getBridges().elements();
      while (allBridges.hasMoreElements()) {
         Bridge bridge = allBridges.nextElement();
         if (bridge.isStarted() == true) {
            started = true;
            break;
         }
      }

      return started;
   }

   /**
    * Returns the live list, not a copy.
    */
   public Vector getBridges() {
      return bridgeList;
   }

   public int getBridgeCount() {
      return bridgeList.size();
   }

   public Bridge getDefaultBridge() {
      return getBridgeAt(0);
   }

   /**
    * Returns null for an index past the end; a negative index makes elementAt throw, which is
    * caught and also yields null.
    */
   public Bridge getBridgeAt(int index) {
      Bridge bridge = null;
      synchronized (bridgeList) {
         try {
            if (bridgeList.size() > index) {
               bridge = bridgeList.elementAt(index);
            }
         } catch (Throwable t) {
            bridge = null;
         }
      }

      return bridge;
   }

   public boolean addBridge(Bridge bridge) {
      boolean added = false;

      synchronized (bridgeList) {
         long id = bridge.getId();
         // The id decides whether a bridge is new, so a second bridge with the same id returns
         // false and fires nothing.
         if (bridgesById.get(new Long(id)) == null) {
            bridgesById.put(new Long(id), bridge);
            bridgeList.addElement(bridge);
            added = true;

            fireBridgeAdded(bridge);
         }
      }

      return added;
   }

   public boolean removeBridge(Bridge bridge) {
      boolean removed = false;

      synchronized (bridgeList) {
         long id = bridge.getId();
         if (bridgesById.get(new Long(id)) != null) {
            bridgesById.remove(new Long(id));
            // Membership is checked by id, but the list entry is removed with equals on the given
            // object.
            bridgeList.removeElement(bridge);
            removed = true;

            fireBridgeRemoved(bridge);
         }
      }

      return removed;
   }

   @Override
   public void serialize(Document document, Element parentNode) {
      Vector allBridges = getBridges();
      for (int i = 0; i < allBridges.size(); i++) {
         Bridge bridge = (Bridge) allBridges.elementAt(i);

         Element child = document.createElement(bridge.getRootNodeName());
         bridge.serialize(document, child);

         parentNode.appendChild(child);
      }
   }

   @Override
   public void unserialize(Document document, Element parentNode) {
      // getElementsByTagName returns matching elements at any depth below the parent, not only
      // direct children.
      NodeList nodes = parentNode.getElementsByTagName("Bridge");
      if (nodes != null) {
         for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);

            Bridge bridge = createBridge(false);
            bridge.unserialize(document, node);

            addBridge(bridge);
         }
      }
   }

   @Override
   public String getRootNodeName() {
      return XML_TAG_ROOT;
   }

   /**
    * These synchronize on the manager, not on bridgeList, while the fire methods iterate the
    * listener vector by index without either lock.
    */
   public synchronized void addBridgeListener(BridgeManagerListener listener) {
      if (listeners.contains(listener) == false) {
         listeners.addElement(listener);
      }
   }

   public synchronized void removeBridgeListener(BridgeManagerListener listener) {
      listeners.remove(listener);
   }

   private void fireBridgeAdded(Bridge bridge) {
      for (int i = 0; i < listeners.size(); i++) {
         BridgeManagerListener l = listeners.elementAt(i);
         l.onBridgeAdded(bridge);
      }
   }

   private void fireBridgeRemoved(Bridge bridge) {
      for (int i = 0; i < listeners.size(); i++) {
         BridgeManagerListener l = listeners.elementAt(i);
         l.onBridgeRemoved(bridge);
      }
   }
}
