package com.evdarix.lib.mlkc.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KCIssueTest {

    @Test
    public void statusFollowsRightFreeFlagPurchaseAndProduct() {
        KCIssue issue = new KCIssue();
        assertEquals(KCIssue.Status.NONE, KCIssue.getStatus(issue));
        issue.setProductId("prd-1");
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(issue));
        issue.setIsPurchasing(true);
        assertEquals(KCIssue.Status.PURCHASING, KCIssue.getStatus(issue));
        issue.setHasRight(true);
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issue));
        issue.setHasRight(false);
        issue.setIsFree(true);
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issue));
    }
}
