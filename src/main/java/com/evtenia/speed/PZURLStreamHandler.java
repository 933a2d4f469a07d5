package com.evtenia.speed;

import java.util.Comparator;

/**
 * URL handling of the proxy library.
 */
class PZURLStreamHandler {

    /**
     * Orders connections by request id, the earlier request first.
     */
    static class ProxyURLComparator implements Comparator<ProxyURLConnection> {
        @Override
        public int compare(ProxyURLConnection a, ProxyURLConnection b) {
            return a.requestid < b.requestid ? -1 : (a.requestid == b.requestid ? 0 : 1);
        }
    }
}
