package com.evtenia.speed;

/**
 * Reasons a proxied transfer ends without completing.
 */
public class HTTPMetrics {

    public enum PZFailureReason {
        kPZErrorInputStreamProgress
    }

    public enum PZCancelReason {
        kPZCloseStream
    }
}
