/*
 * Fetches the issues of one version, or of every version when versionObjectId is null, and in
 * parse maps the answer and resets inCatalog within one transaction.
 */
package com.evdarix.lib.mlkc.network.requests;

import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.Session;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the issues of one version (all issues when the version is null) and stores them; the
 * stored issues of that scope missing from the answer leave the catalog.
 */
public class FetchIssuesRequest extends ApiRequest<FetchIssuesRequest, FetchIssuesRequest.Response> {

    public static final class Response {
    }

    private final String versionObjectId;

    public FetchIssuesRequest(Session session, String versionObjectId) {
        super(session, "catalog", "issues");
        this.versionObjectId = versionObjectId;
        // With a null version no version parameter is sent, so the scope below covers all stored
        // issues.
        if (versionObjectId != null) {
            Session.put(params, "version", versionObjectId);
        }
    }

    @Override
    protected Response parse(final Object data) throws Exception {
        final List<KCIssue> issues = new ArrayList<>();
        ModelMapper.inTransaction(new ModelMapper.Work() {
            @Override
            public void run(Realm realm) throws Exception {
                issues.addAll(ModelMapper.mapAll(realm, KCIssue.class, data));
                RealmQuery<KCIssue> scope = realm.where(KCIssue.class);
                if (versionObjectId != null) {
                    scope.equalTo("parentVersion.objectId", versionObjectId);
                }
                // For example, stored issues A and B of the version and an answer holding A and C
                // give A and C inCatalog true and B false.
                ModelMapper.keepInCatalog(scope.findAll(), issues);
                // Marks every answered issue as in the catalog, even one that the scope query did
                // not match, such as an issue whose parentVersion differs from the one requested.
                ModelMapper.keepInCatalog(issues, issues);
            }
        });
        return new Response();
    }
}
