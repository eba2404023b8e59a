/*
 * Calls the backend for the category list, then maps the answer into KCCategory objects inside one
 * database transaction. Listeners of this operation's own type hear its start, finish and failure.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

import io.realm.Realm;

import org.json.JSONObject;

/** Fetches the categories (catalog/categories). */
public class KCFetchCategoriesOperation extends Operation {

    public interface Listener extends OperationListener {
        void onFetchCategoriesStarted(KCFetchCategoriesOperation operation);

        void onFetchCategoriesFailed(KCFetchCategoriesOperation operation);

        void onFetchCategoriesFinished(KCFetchCategoriesOperation operation);
    }

    public KCFetchCategoriesOperation(Session session) {
        super(session);
    }

    @Override
    protected void execute() throws Exception {
        // The call completes before any transaction is opened. A failed call throws before
        // anything is written.
        final Object data = session.call("catalog", "categories", new JSONObject());
        ModelMapper.inTransaction(new ModelMapper.Work() {
            @Override
            public void run(Realm realm) throws Exception {
                ModelMapper.mapAll(realm, KCCategory.class, data);
            }
        });
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        // Other listener types are skipped, so one listener list can serve many kinds of
        // operation.
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onFetchCategoriesStarted(this);
            } else if (event == FINISHED) {
                listener.onFetchCategoriesFinished(this);
            } else if (event == FAILED) {
                listener.onFetchCategoriesFailed(this);
            }
        }
    }
}
