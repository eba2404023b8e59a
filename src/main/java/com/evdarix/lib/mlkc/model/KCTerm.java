/*
 * Stores a purchasable offer with the titles it covers; purchase only hands the term to the
 * session.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.session.Session;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A purchasable offer (subscription) giving the issues of its titles.
 */
public class KCTerm extends RealmObject {

    private String objectId;
    private String mid;
    private String name;
    private String productId;
    /**
     * ModelMapper fills this from an array of title ids or objects, replacing the stored list on
     * each map.
     */
    private RealmList<KCTitle> titles = new RealmList<>();

    public static void purchase(Session session, KCTerm term) {
        session.purchaseTerm(term);
    }

    public String getObjectId() { return objectId; }
    public String getMid() { return mid; }
    public String getName() { return name; }
    public String getProductId() { return productId; }
    public RealmList<KCTitle> getTitles() { return titles; }
}
