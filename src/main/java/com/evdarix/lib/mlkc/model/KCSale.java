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
    public void setObjectId(String objectId) { this.objectId = objectId; }
    public KCMember getMember() { return member; }
    public void setMember(KCMember member) { this.member = member; }
    public boolean getAutomaticRenew() { return automaticRenew; }
    public void setAutomaticRenew(boolean automaticRenew) { this.automaticRenew = automaticRenew; }
    public Date getExpirationDate() { return expirationDate; }
    public void setExpirationDate(Date expirationDate) { this.expirationDate = expirationDate; }
}
