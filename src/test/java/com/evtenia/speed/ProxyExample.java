package com.evtenia.speed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The proxy library as a host uses it: a response body read through ProxyInputStream, and
 * connections queued in ProxyRequestManager. Run by ProxyExampleTest.
 */
public class ProxyExample {

    /** Writes down what a ProxyInputStream tells, e.g. "complete 5". */
    public static class Heard implements ProxyStreamListener {
        public final List<String> events = new ArrayList<String>();

        public void onComplete(long bytesRead) {
            events.add("complete " + bytesRead);
        }

        public void onCancelled(long bytesRead, HTTPMetrics.PZCancelReason reason) {
            events.add("cancelled " + bytesRead + " " + reason);
        }

        public void onError(Exception e, long bytesRead, HTTPMetrics.PZFailureReason reason) {
            events.add("error " + bytesRead + " " + reason);
        }
    }

    /** Reads at most limit bytes of body through a ProxyInputStream, closes it, and returns what it told. */
    public static List<String> read(InputStream body, int limit) throws IOException {
        Heard heard = new Heard();
        ProxyInputStream in = new ProxyInputStream(body, heard);
        try {
            byte[] buffer = new byte[4];
            int total = 0;
            int n;
            while (total < limit && (n = in.read(buffer, 0, Math.min(buffer.length, limit - total))) != -1) {
                total += n;
            }
        } catch (IOException e) {
            // the listener is told too
        } finally {
            in.close();
        }
        return heard.events;
    }

    /**
     * Queues connections with these request ids, then removes the first one queued, as a host does
     * when its request is done. Returns for each one queued "full" when the queue then held five or
     * more, else "room"; then "signalled id" for each connection the queue let go after the removal.
     */
    public static List<String> queue(int... requestids) throws InterruptedException {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch turns = new CountDownLatch(Math.min(5, requestids.length - 1));
        List<ProxyURLConnection> queued = new ArrayList<ProxyURLConnection>();
        for (int id : requestids) {
            ProxyURLConnection connection = new ProxyURLConnection(id) {
                @Override
                synchronized void signalToUnblock() {
                    seen.add("signalled " + requestid);
                    turns.countDown();
                    super.signalToUnblock();
                }
            };
            queued.add(connection);
            seen.add(ProxyRequestManager.addRequestAndBlock(connection) ? "full" : "room");
        }
        awaitQueueThread();
        ProxyRequestManager.removeRequest(queued.get(0));
        turns.await(10, TimeUnit.SECONDS);
        List<String> result = new ArrayList<String>(seen);
        for (ProxyURLConnection connection : queued) {
            ProxyRequestManager.removeRequest(connection);
        }
        return result;
    }

    // The queue's thread hears of a removal only while it waits for one: let it get there first.
    private static void awaitQueueThread() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            while (t.getName().equals("ProxyRequestManager")
                    && !Arrays.toString(t.getStackTrace()).contains("ConditionObject.await")) {
                Thread.sleep(1);
            }
        }
    }
}
