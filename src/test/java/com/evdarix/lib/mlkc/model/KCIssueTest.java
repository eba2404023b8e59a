/*
 * Checks the two KCIssue.getStatus results tied to no screen. An issue mapped without a productId
 * is NONE. One with a productId whose isPurchasing flag is set reads PURCHASING.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.core.operations.ModelMapper;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The statuses no screen test shows; OWNED and PURCHASABLE show in ConsumableTest, DownloadLibraryTest and PurchaseTest. */
@RunWith(RobolectricTestRunner.class)
public class KCIssueTest {

    @Test
    public void statusIsNoneWithoutProductAndPurchasingWhileBought() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Emptying the default Realm keeps rows from other tests out of the status lookups.
        realm.deleteAll();
        assertEquals(KCIssue.Status.NONE, KCIssue.getStatus(ModelMapper.map(realm, KCIssue.class, new JSONObject("{objectId: 'iss-1'}"))));
        KCIssue paid = ModelMapper.map(realm, KCIssue.class, new JSONObject("{objectId: 'iss-2', productId: 'prd-2'}"));
        paid.setIsPurchasing(true);
        assertEquals(KCIssue.Status.PURCHASING, KCIssue.getStatus(paid));
    }
}
