/*
 * Asks the backend to spend a consumable on an issue. In one transaction it then applies the right
 * the backend returns and marks the consumable used. Listeners receive the consumable and the
 * issue with every event.
 */
package com.evdarix.lib.mlkc.core.operations;

import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.session.OperationListener;
import com.evdarix.lib.mlkc.session.Session;

import io.realm.Realm;

import org.json.JSONObject;

/** Spends one credit of the member on an issue (member/use-consumable); the issue is then owned. */
public class KCUseConsumableOperation extends Operation {

    public interface Listener extends OperationListener {
        void onUseConsumableStarted(KCUseConsumableOperation operation, KCConsumable consumable, KCIssue issue);

        void onUseConsumableFailed(KCUseConsumableOperation operation, KCConsumable consumable, KCIssue issue);

        void onUseConsumableFinished(KCUseConsumableOperation operation, KCConsumable consumable, KCIssue issue);
    }

    private final KCConsumable consumable;
    private final KCIssue issue;

    public KCUseConsumableOperation(Session session, KCConsumable consumable, KCIssue issue) {
        super(session);
        this.consumable = consumable;
        this.issue = issue;
    }

    @Override
    protected void execute() throws Exception {
        // Only the two object ids are sent to the backend.
        JSONObject params = new JSONObject();
        Session.put(params, "consumable", consumable.getObjectId());
        Session.put(params, "issue", issue.getObjectId());
        // Nothing is written locally until this call succeeds, so a failed call leaves the
        // consumable unused.
        final Object right = session.call("member", "use-consumable", params);
        ModelMapper.inTransaction(new ModelMapper.Work() {
            @Override
            public void run(Realm realm) {
                // Applying the right and marking the consumable share one transaction, so both are
                // committed together or not at all.
                ModelMapper.applyRight(realm, right);
                consumable.setIsUsed(true);
            }
        });
    }

    @Override
    public void dispatch(OperationListener l, int event) {
        // Only listeners of this operation's own type are called; any other event code is ignored.
        if (l instanceof Listener) {
            Listener listener = (Listener) l;
            if (event == STARTED) {
                listener.onUseConsumableStarted(this, consumable, issue);
            } else if (event == FINISHED) {
                listener.onUseConsumableFinished(this, consumable, issue);
            } else if (event == FAILED) {
                listener.onUseConsumableFailed(this, consumable, issue);
            }
        }
    }
}
