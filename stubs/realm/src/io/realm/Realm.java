// Stand-in for Realm Java's io.realm.Realm: objects live in one store per realm file, written to the file at each commit.
package io.realm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    static Context context;
    private static RealmConfiguration defaultConfiguration;
    // every instance on one file shares its store, so objects found are the stored ones
    static final Map<String, LinkedHashMap<String, ArrayList<RealmObject>>> stores = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();

    private final File file;
    private final LinkedHashMap<String, ArrayList<RealmObject>> store;

    private Realm(File file, LinkedHashMap<String, ArrayList<RealmObject>> store) {
        this.file = file;
        this.store = store;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    @SuppressWarnings("unchecked")
    public static Realm getInstance(RealmConfiguration configuration) {
        // Realm.init is not checked here, unlike Realm, which throws if getInstance comes before
        // it.
        synchronized (stores) {
            String path = configuration.file.getPath();
            LinkedHashMap<String, ArrayList<RealmObject>> store = stores.get(path);
            if (store == null) {
                store = new LinkedHashMap<>();
                if (configuration.file.exists()) {
                    try (InputStream in = new FileInputStream(configuration.file)) {
                        store = (LinkedHashMap<String, ArrayList<RealmObject>>) read(in);
                    } catch (IOException e) {
                        throw new IllegalStateException("Cannot open " + path, e);
                    }
                }
                stores.put(path, store);
            }
            return new Realm(configuration.file, store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (store) {
            List<RealmObject> objects = store.get(clazz.getName());
            return objects == null ? new ArrayList<E>() : new ArrayList<>((List<E>) objects);
        }
    }

    public void beginTransaction() {
        // The lock is reentrant, so a nested beginTransaction on one thread succeeds, unlike
        // Realm, which throws an IllegalStateException.
        writeLock.lock();
    }

    public void commitTransaction() {
        try {
            synchronized (store) {
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes(store));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot write " + file, e);
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Neither this nor copyToRealm checks for an open transaction, unlike Realm, which throws when
     * data is changed outside one.
     */
    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (store) {
            store.remove(clazz.getName());
        }
    }

    /** Stores a copy of the object and returns the stored copy, as Realm does. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        E copy;
        try {
            // The copy is made by Java serialization, so every stored class must be Serializable,
            // which Realm does not require.
            copy = (E) read(new ByteArrayInputStream(bytes(object)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (store) {
            ArrayList<RealmObject> objects = store.get(object.getClass().getName());
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(object.getClass().getName(), objects);
            }
            objects.add(copy);
        }
        return copy;
    }

    private static byte[] bytes(Object value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return buffer.toByteArray();
    }

    private static Object read(InputStream in) throws IOException {
        try {
            return new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
