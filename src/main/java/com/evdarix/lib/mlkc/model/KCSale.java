/*
 * Stores a subscription sold to a member, with its renew flag and expiration date.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A subscription sold to a member.
 */
public class KCSale extends RealmObject {

    private String objectId;
    private KCMember member;
    private boolean automaticRenew;
    private Date expirationDate;

    public String getObjectId() { return objectId; }
    public Date getExpirationDate() { return expirationDate; }
}
