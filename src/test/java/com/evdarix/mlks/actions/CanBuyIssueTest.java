package com.evdarix.mlks.actions;

import com.evdarix.app.AppConfig;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTerm;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CanBuyIssueTest {

    @Test
    public void needsPurchaseEnabledAMemberNoRightAndAnOffer() {
        Realm realm = Realm.getDefaultInstance();
        realm.deleteAll();
        realm.beginTransaction();
        KCIssue issue = realm.createObject(KCIssue.class);
        KCMember member = realm.createObject(KCMember.class);
        KCTerm term = realm.createObject(KCTerm.class);
        realm.commitTransaction();
        AppConfig settings = new AppConfig();
        AppConfig noPurchase = new AppConfig() {
            @Override
            public boolean isInAppPurchaseEnabled() {
                return false;
            }
        };

        assertFalse("no member", UiHelper.canBuyIssue(settings, issue));
        realm.beginTransaction();
        member.setIsMain(true);
        member.setIsAuthenticated(true);
        realm.commitTransaction();
        assertFalse("no offer", UiHelper.canBuyIssue(settings, issue));
        realm.beginTransaction();
        term.setProductId("prd-esh-year");
        realm.commitTransaction();
        assertTrue(UiHelper.canBuyIssue(settings, issue));
        assertFalse("purchase disabled", UiHelper.canBuyIssue(noPurchase, issue));
        realm.beginTransaction();
        issue.setHasRight(true);
        realm.commitTransaction();
        assertFalse("owned", UiHelper.canBuyIssue(settings, issue));
    }
}
