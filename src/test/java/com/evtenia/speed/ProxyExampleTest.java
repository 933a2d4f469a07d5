package com.evtenia.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyExampleTest {

    /** A body of five bytes that counts its closes and can fail to close. */
    static class Body extends ByteArrayInputStream {
        int closes;
        boolean failClose;

        Body() {
            super("hello".getBytes());
        }

        @Override
        public void close() throws IOException {
            closes++;
            if (failClose) throw new IOException("close failed");
        }
    }

    @Test
    public void streamTellsCompleteCancelledOrErrorOnce() throws IOException {
        assertEquals(Collections.singletonList("complete 5"), ProxyExample.read(new Body(), Integer.MAX_VALUE));
        assertEquals(Collections.singletonList("cancelled 2 kPZCloseStream"), ProxyExample.read(new Body(), 2));
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        assertEquals(Collections.singletonList("error 0 kPZErrorInputStreamProgress"),
                ProxyExample.read(failing, Integer.MAX_VALUE));
    }

    @Test
    public void queueKeepsOrderAndSignalsFirstFiveAfterRemoval() throws InterruptedException {
        assertEquals(Arrays.asList("room", "room", "room", "room", "full", "full", "full",
                        "signalled 1", "signalled 2", "signalled 3", "signalled 4", "signalled 6"),
                ProxyExample.queue(5, 2, 7, 1, 4, 6, 3));
    }

    @Test
    public void secondCloseTellsNothingMoreAndTheBodyIsClosedOnce() throws IOException {
        ProxyExample.Heard heard = new ProxyExample.Heard();
        Body drained = new Body();
        ProxyInputStream in = new ProxyInputStream(drained, heard);
        while (in.read() != -1) { }
        in.close();
        in.close();
        Body early = new Body();
        in = new ProxyInputStream(early, heard);
        in.read();
        in.close();
        in.close();
        assertEquals(Arrays.asList("complete 5", "cancelled 1 kPZCloseStream"), heard.events);
        assertEquals(1, drained.closes);
        assertEquals(1, early.closes);
    }

    @Test
    public void failedCloseIsToldAfterTheCancel() throws IOException {
        Body body = new Body();
        body.failClose = true;
        assertEquals(Arrays.asList("cancelled 2 kPZCloseStream", "error 2 kPZErrorInputStreamProgress"),
                ProxyExample.read(body, 2));
    }

    @Test
    public void pinnedIdsNameTheirResourcesAndTheLayoutHoldsEachView() throws IllegalAccessException {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        View settings = LayoutInflater.from(context).inflate(R.layout.activity_pz_settings, null);
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                int id = f.getInt(null);
                assertEquals(type.getSimpleName() + "/" + f.getName(),
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
                if (type == R.id.class) assertNotNull(f.getName(), settings.findViewById(id));
            }
        }
    }
}
