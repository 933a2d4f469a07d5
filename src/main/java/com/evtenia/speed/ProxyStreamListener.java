package com.evtenia.speed;

/**
 * Told by ProxyInputStream how the stream it wraps ends: read to the end, closed early, or failed.
 */
public interface ProxyStreamListener {

    void onComplete(long bytesRead);

    void onCancelled(long bytesRead, HTTPMetrics.PZCancelReason reason);

    void onError(Exception e, long bytesRead, HTTPMetrics.PZFailureReason reason);
}
