/*
 * Runs LAN-access checks on addresses and name lookups on a pool of background threads, then
 * reports each result to registered listeners. Callers queue CheckToken objects with addCheck,
 * which starts the pool on first use. Each CheckerRunner takes tokens from the shared bounded
 * queue. For an address it tests LAN access through the router it gets from WallCoolerManager, and
 * for a name it resolves the name. It then fires the matching listener callback on its own thread.
 * kill stops the runners and empties the queue, and a later addCheck starts a fresh pool.
 */
package com.obmevel.wallcooler.core.service.NetworkManager;

import com.obmevel.net.NetworkLANAccessMultipleChecker;
import com.obmevel.net.NetworkUtil;
import com.obmevel.util.StringUtils;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.thread.JxThread;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.wallcooler.core.WallCoolerManager;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public class LocalAddressAsyncChecker {
    /**
     * Fixed size of the worker pool built by start; every worker takes from the one shared queue.
     */
    private static final int MAX_RUNNERS = 10;

    private final JxLogger logger = new JxLogger(this);

    /**
     * Bounded to 50 pending tokens; put in addCheck blocks the caller while the queue is full,
     * until a runner takes one.
     */
    private ArrayBlockingQueue<CheckToken> tokenQueue = new ArrayBlockingQueue<CheckToken>(50);
    /**
     * Null means no pool is running; start fills it and kill sets it back to null.
     */
    private CheckerRunner[] runners = null;
    /**
     * Read by the fire methods on runner threads and changed by addListener and removeListener,
     * all under this object's lock.
     */
    private Vector<LocalAddressAsyncCheckerListener> listeners = new Vector<LocalAddressAsyncCheckerListener>();

    public int getQueueSize() {
        return tokenQueue.size();
    }

    /**
     * Looked up again for each token, so each check uses whatever router the default manager holds
     * at that moment.
     */
    public JxIPRouter getRouter() {
        return WallCoolerManager.getDefaultInstance().getIPRouter();
    }

    /**
     * Skips an address already waiting in the queue, matched through CheckToken.equals; an address
     * a runner is checking right now has left the queue and can be queued again.
     */
    public void addCheck(long address) {
        if (tokenQueue.contains(new CheckToken(address))) {
            return;
        }

        try {
            start();

            // May block while 50 tokens are waiting; an interrupt during the wait only prints the
            // trace and drops this token.
            tokenQueue.put(new CheckToken(address));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the address overload, repeated names are not filtered, so the same name can be
     * resolved several times.
     */
    public void addCheck(String text) {
        try {
            start();

            tokenQueue.put(new CheckToken(text));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent first calls create one pool, not several; later calls return at
     * once while runners is set.
     */
    public synchronized void start() {
        if (runners == null) {
            runners = new CheckerRunner[MAX_RUNNERS];
            for (int i = 0; i < runners.length; i++) {
                runners[i] = new CheckerRunner();
                runners[i].start();
            }
        }
    }

    public synchronized void kill() {
        CheckerRunner[] oldRunners = runners;
        if (runners != null) {
            // Cleared before the runners are stopped, so a later start builds a new pool.
            runners = null;

            for (int i = 0; i < oldRunners.length; i++) {
                CheckerRunner r = oldRunners[i];
                if (r != null) {
                    r.stop();
                }
            }

            // Pending tokens are dropped and no callbacks fire for them.
            tokenQueue.clear();
        }
    }

    /**
     * Runs on a runner thread and passes whatever address the lookup returned to the listeners,
     * with the elapsed time logged.
     */
    private void checkDNSName(String dnsName) {
        long t = System.currentTimeMillis();

        logger.logFiner("Check", "DNS Check...", "Name", dnsName);

        long address = NetworkUtil.resolveDNS(dnsName);

        logger.logFine("Check", "DNS Check OK",
                new String[] { "Name", "Address", "Duration" },
                new Object[] { dnsName, IPAddressUtil.toString(address),
                        JxLogger.getElapsedTime(t) });

        fireListener_onLocalDNSNameCheckDone(dnsName, address);
    }

    /**
     * Ignores a listener already registered, so each listener is told of a result once.
     */
    synchronized public void addListener(LocalAddressAsyncCheckerListener l) {
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    synchronized public void removeListener(LocalAddressAsyncCheckerListener l) {
        if (listeners.contains(l))
            listeners.removeElement(l);
    }

    /**
     * Holding this object's lock keeps the list from changing mid-loop, and callbacks from
     * different runners run one at a time.
     */
    synchronized public void fireListener_onLocalAddressCheckDone(long address, boolean status) {
        for (int i = 0; i < listeners.size(); i++) {
            LocalAddressAsyncCheckerListener l = listeners.elementAt(i);
            l.onLocalAddressCheckDone(address, status);
        }
    }

    synchronized public void fireListener_onLocalDNSNameCheckDone(String dnsName, long address) {
        for (int i = 0; i < listeners.size(); i++) {
            LocalAddressAsyncCheckerListener l = listeners.elementAt(i);
            l.onLocalDNSNameCheckDone(dnsName, address);
        }
    }

    /**
     * Holds either a name or an address; the unused field keeps its default, null or -1, and
     * isAddress and isDNSName tell the two kinds apart by that.
     */
    class CheckToken {
        private String dnsName = null;
        private long address = -1;

        public CheckToken(String dnsName) {
            this.dnsName = dnsName;
        }

        public CheckToken(long address) {
            this.address = address;
        }

        /**
         * Example: CheckToken(0) gives true since 0 differs from -1, but CheckToken(-1) gives
         * false here and in isDNSName, so a runner takes it and does nothing.
         */
        public boolean isAddress() {
            return address != -1;
        }

        public boolean isDNSName() {
            return dnsName != null;
        }

        public long getAddress() {
            return address;
        }

        public String getDNSName() {
            return dnsName;
        }

        /**
         * Equal only when both name and address match, so an address token never equals a name
         * token; addCheck(long) relies on this through contains.
         */
        @Override
        public boolean equals(Object o) {
            boolean eq = false;

            if (o instanceof CheckToken) {
                CheckToken other = (CheckToken) o;

                eq = StringUtils.compareStrings(getDNSName(), other.getDNSName())
                        && getAddress() == other.getAddress();
            }

            return eq;
        }
    }

    /**
     * Worker thread; each runner builds one NetworkLANAccessMultipleChecker in run and keeps it
     * for all its tokens.
     */
    class CheckerRunner extends JxThread {
        @Override
        public void run() {
            NetworkLANAccessMultipleChecker checker = new NetworkLANAccessMultipleChecker();

            try {
                while (isRunning()) {
                    // Blocks until a token arrives; an InterruptedException here ends the loop and
                    // the thread without logging.
                    CheckToken token = tokenQueue.take();

                    JxIPRouter router = getRouter();

                    if (token.isAddress()) {
                        long address = token.getAddress();

                        long clk = System.currentTimeMillis();

                        logger.logFiner("Check", "IP Check...", "Address",
                                IPAddressUtil.toString(address));

                        boolean status = checker.isAddressAccessibleFromLAN(address, router);

                        logger.logFine("Check", "IP Check OK",
                                new String[] { "Address", "Access", "Duration" },
                                new Object[] { IPAddressUtil.toString(address), status,
                                        JxLogger.getElapsedTime(clk) });

                        // Listeners are called on this runner thread, after the log line.
                        fireListener_onLocalAddressCheckDone(address, status);

                    } else if (token.isDNSName()) {
                        checkDNSName(token.getDNSName());
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
