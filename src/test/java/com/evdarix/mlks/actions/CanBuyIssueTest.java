/*
 * Walks UiHelper.canBuyIssue through its conditions on one issue, adding one piece of stored data
 * at a time. The result stays false until a main authenticated member and a term with a product
 * both exist, and becomes true once both are present. It turns false again when AppConfig disables
 * in-app purchase, and false once more after the issue gets a right.
 */
package com.evdarix.mlks.actions;

import com.evdarix.app.AppConfig;
import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTerm;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CanBuyIssueTest {

    @Test
    public void needsPurchaseEnabledAMemberNoRightAndAnOffer() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.deleteAll();
        KCIssue issue = ModelMapper.map(realm, KCIssue.class, new JSONObject("{objectId: 'iss-1'}"));
        AppConfig settings = new AppConfig();
        // The anonymous subclass turns off only in-app purchase; every other setting stays as in
        // the default AppConfig.
        AppConfig noPurchase = new AppConfig() {
            @Override
            public boolean isInAppPurchaseEnabled() {
                return false;
            }
        };

        assertFalse("no member", UiHelper.canBuyIssue(settings, issue));
        ModelMapper.map(realm, KCMember.class, new JSONObject("{objectId: 'mem-1', isMain: true, isAuthenticated: true}"));
        assertFalse("no offer", UiHelper.canBuyIssue(settings, issue));
        ModelMapper.map(realm, KCTerm.class, new JSONObject("{objectId: 'trm-1', productId: 'prd-esh-year'}"));
        assertTrue(UiHelper.canBuyIssue(settings, issue));
        assertFalse("purchase disabled", UiHelper.canBuyIssue(noPurchase, issue));
        // Adding a right for iss-1 marks the issue as owned, which by itself turns the result back
        // to false.
        ModelMapper.applyRight(realm, "iss-1");
        assertFalse("owned", UiHelper.canBuyIssue(settings, issue));
    }
}
