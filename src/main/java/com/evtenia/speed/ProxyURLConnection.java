package com.evtenia.speed;

/**
 * Connection made through the proxy. ProxyRequestManager queues it by its request id, and a
 * connection that waits on itself for its turn is woken by signalToUnblock().
 */
public class ProxyURLConnection {
    final int requestid;

    public ProxyURLConnection(int requestid) {
        this.requestid = requestid;
    }

    // The queue repeats the signal on each wakeup; a repeated one changes nothing.
    synchronized void signalToUnblock() {
        notifyAll();
    }
}
