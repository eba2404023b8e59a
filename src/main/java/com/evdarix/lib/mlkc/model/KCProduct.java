/*
 * Stores a store product; KCIssue.getProduct finds one by the objectId held in an issue's
 * productId.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmObject;

/**
 * A store product (what is bought for an issue or a term).
 */
public class KCProduct extends RealmObject {

    private String objectId;
    private String identifier;
    private String localizedPrice;

    public String getObjectId() { return objectId; }
    public String getIdentifier() { return identifier; }
    public String getLocalizedPrice() { return localizedPrice; }
}
