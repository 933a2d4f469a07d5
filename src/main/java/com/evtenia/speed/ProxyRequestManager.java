/*
 * Keeps a static, sorted list of pending ProxyURLConnection objects and a daemon thread that
 * releases them in batches. Callers add a connection with addRequestAndBlock and take it out with
 * removeRequest. Each successful removal signals queueChanged. That wakes the thread, which calls
 * signalToUnblock on up to five entries from the front of the list in comparator order.
 */
package com.evtenia.speed;

import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class ProxyRequestManager {
    private static final String TAG = "libpz";

    private static final int MAX_CONCURRENT_REQUESTS = 5;

    private static final Lock queueLock = new ReentrantLock();
    /**
     * Bound to queueLock, so await and signal must be called while holding that lock.
     */
    private static Condition queueChanged = queueLock.newCondition();

    private static PZUtils.SortedList<ProxyURLConnection> plist =
            new PZUtils.SortedList<ProxyURLConnection>(new PZURLStreamHandler.ProxyURLComparator());

    private static Thread queueThread = new Thread("ProxyRequestManager") {

        @Override
        public void run() {
            while (true) {
                try {
                    queueLock.lock();
                    // Adding never signals; the thread only wakes after a removal.
                    queueChanged.await(); //Should we use a timeout for the awaits in case the request gets removed from the list?

                    int count = 0;
                    Iterator<ProxyURLConnection> itr =  plist.iterator();
                    PZLog.i(TAG, "queueThread length: " + plist.size());

                    String signalledIds = "";
                    while(itr.hasNext()){
                        ProxyURLConnection connection = itr.next();
                        connection.signalToUnblock();
                        signalledIds = signalledIds + " " + connection.requestid;
                        // With seven queued, only the first five are signalled on each wake; the
                        // rest wait for a later removal.
                        if(++count == MAX_CONCURRENT_REQUESTS)
                            break;
                    }
                    if (plist.size() > 0) {
                        PZLog.i(TAG, "queueThread signalled: " + signalledIds);
                    }

                } catch (InterruptedException e) {
                    // Interrupted; go back to waiting.
                } finally {
                    queueLock.unlock();
                }
            }
        }
    };

    // Returns true if max concurrent request limit is reached
    static boolean addRequestAndBlock(ProxyURLConnection connection) {
        queueLock.lock();
        plist.add(connection);
        // A negative result means the connection was not found after adding it.
        if (plist.containsElement(connection) < 0) {
            PZLog.e(TAG, "failed to add item: " + connection.requestid);
        }
        PZLog.i(TAG, "Add request : " + plist.size() + " id: " + connection.requestid);
        queueLock.unlock();

        // Counts the new connection, so the fifth add returns true.
        return plist.size() >= MAX_CONCURRENT_REQUESTS;
    }

    static void removeRequest(ProxyURLConnection connection) {
        queueLock.lock();
        if (plist.remove(connection)) {
            PZLog.i(TAG, "remove request id: " + connection.requestid);
            queueChanged.signal();
        }
        queueLock.unlock();
    }

    static {
        // As a daemon the thread does not keep the JVM alive. It starts when the class is first
        // initialized.
        queueThread.setDaemon(true);
        queueThread.start();
    }

}
