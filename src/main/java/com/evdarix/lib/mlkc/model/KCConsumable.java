/*
 * Stores a member's credit, its used flag and its expiry; use only hands the credit and the issue
 * it is spent on to the session.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.session.Session;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A member's credit, used to get one issue.
 */
public class KCConsumable extends RealmObject {

    private String objectId;
    private KCMember member;
    private boolean isUsed;
    private Date expiresDate;

    public static void use(Session session, KCConsumable consumable, KCIssue issue) {
        session.useConsumable(consumable, issue);
    }

    public String getObjectId() { return objectId; }
    public void setIsUsed(boolean isUsed) { this.isUsed = isUsed; }
    public Date getExpiresDate() { return expiresDate; }
}
