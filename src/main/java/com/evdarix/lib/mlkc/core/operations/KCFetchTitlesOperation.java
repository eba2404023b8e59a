/*
 * Replaces the stored title list with the backend's answer inside one transaction. It maps the
 * titles, collects the versions they contain, and hands both the full stored sets and the fresh
 * lists to keepInCatalog. A version counts as current only when the title holding it came back in
 * this answer.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

import io.realm.Realm;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Fetches the titles with their versions (catalog/titles); the others leave the catalog. */
public class KCFetchTitlesOperation extends Operation {

    public interface Listener extends OperationListener {
        void onFetchTitlesStarted(KCFetchTitlesOperation operation);

        void onFetchTitlesFailed(KCFetchTitlesOperation operation);

        void onFetchTitlesFinished(KCFetchTitlesOperation operation);
    }

    public KCFetchTitlesOperation(Session session) {
        super(session);
    }

    @Override
    protected void execute() throws Exception {
        final Object data = session.call("catalog", "titles", new JSONObject());
        ModelMapper.inTransaction(new ModelMapper.Work() {
            @Override
            public void run(Realm realm) throws Exception {
                List<KCTitle> titles = ModelMapper.mapAll(realm, KCTitle.class, data);
                // Built from the mapped titles, so it holds exactly the versions reachable from
                // this answer.
                List<KCVersion> versions = new ArrayList<>();
                for (KCTitle title : titles) {
                    versions.addAll(title.getVersions());
                }
                // Both queries run after mapping and inside the same transaction, so newly added
                // titles and versions are part of the full set being compared.
                ModelMapper.keepInCatalog(realm.where(KCTitle.class).findAll(), titles);
                ModelMapper.keepInCatalog(realm.where(KCVersion.class).findAll(), versions);
            }
        });
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onFetchTitlesStarted(this);
            } else if (event == FINISHED) {
                listener.onFetchTitlesFinished(this);
            } else if (event == FAILED) {
                listener.onFetchTitlesFailed(this);
            }
        }
    }
}
