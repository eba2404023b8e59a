/*
 * Returns every stored term whose productId is set, which are the terms the store offers for sale;
 * the query applies no sort order.
 */
package com.evdarix.mlks.core.data.store;

import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.utilities.RealmHelper;

import java.util.List;

/**
 * The offers of the store: the terms that have a store product.
 */
public final class PurchaseOffers {

    public static List<KCTerm> getOffers() {
        return RealmHelper.getRealm().where(KCTerm.class).isNotNull("productId").findAll();
    }
}
