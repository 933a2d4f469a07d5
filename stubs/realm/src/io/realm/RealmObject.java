// Stand-in for Realm Java's io.realm.RealmObject: the base of stored classes (kept by Java serialization).
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
}
