/*
 * Checks that stored Realm objects, and changes made to them, are read back from the realm file
 * after the in-memory stores are dropped. The test sits in package io.realm so it can reach the
 * package-private Realm.stores map, which caches one store per file. Clearing that map stands in
 * for a new process. A deleted class must stay gone after a reload while other classes remain. The
 * static current account is reset at the end.
 */
package io.realm;

import android.app.Activity;

import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.database.DeviceInfo;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RealmTest {
    @Test
    public void storedObjectsAndTheirChangesOutliveTheProcess() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Realm.init(activity);
        Realm realm = DagelanRealm.getRealmInstance(activity);
        DeviceInfo device = new DeviceInfo();
        device.setDeviceID("device-1");
        realm.beginTransaction();
        realm.copyToRealm(device);
        realm.copyToRealm(new AccountInfo(new Account("7", "ann@example.com", "ann", "")));
        realm.commitTransaction();
        // a setter on a found object, inside a transaction, is saved
        Utility.getDeviceData(activity).UpdateChangeCode(activity, "code-2");

        // Without this clear, getInstance would return the cached store and the check would pass
        // even if nothing had been written to the file.
        Realm.stores.clear(); // a new process: only the realm file is left
        assertEquals("code-2", Utility.getDeviceData(activity).getChangeCode());
        DagelanRealm.GetCurrentUser(activity);
        assertEquals("ann", PublicParams.CurrentAccount.getUsername());

        realm = DagelanRealm.getRealmInstance(activity);
        realm.beginTransaction();
        // The commit writes the file without any AccountInfo, so after the clear the lookup below
        // must find none while DeviceInfo is still read back.
        realm.delete(AccountInfo.class);
        realm.commitTransaction();
        Realm.stores.clear();
        assertNull(DagelanRealm.getRealmInstance(activity).where(AccountInfo.class).findFirst());
        assertEquals("device-1", Utility.getDeviceData(activity).getDeviceID());
        // GetCurrentUser set this static field, as the assertion above shows; a fresh Account
        // keeps the user from leaking into tests that run next.
        PublicParams.CurrentAccount = new Account();
    }
}
