package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.core.operations.ModelMapper;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KCIssueTest {

    /** The issue the core stores from the backend's JSON. */
    private static KCIssue issue(String json) throws Exception {
        return ModelMapper.map(Realm.getDefaultInstance(), KCIssue.class, new JSONObject(json));
    }

    @Test
    public void statusFollowsRightFreeFlagPurchaseAndProduct() throws Exception {
        Realm.getDefaultInstance().deleteAll();
        assertEquals(KCIssue.Status.NONE, KCIssue.getStatus(issue("{objectId: 'iss-1'}")));
        KCIssue paid = issue("{objectId: 'iss-2', productId: 'prd-2'}");
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(paid));
        paid.setIsPurchasing(true);
        assertEquals(KCIssue.Status.PURCHASING, KCIssue.getStatus(paid));
        ModelMapper.applyRight(Realm.getDefaultInstance(), "iss-2");
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(paid));
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issue("{objectId: 'iss-3', isFree: true}")));
    }
}
