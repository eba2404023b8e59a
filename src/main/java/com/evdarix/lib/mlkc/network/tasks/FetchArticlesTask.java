/*
 * Backend call catalog/articles for one issue. Its parse maps the answer to stored articles and,
 * in the same transaction, writes their count onto the stored issue.
 */
package com.evdarix.lib.mlkc.network.tasks;

import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.session.Session;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/** Fetches the articles of an issue's summary (catalog/articles) and stores them with their count. */
public class FetchArticlesTask extends ApiRequest<FetchArticlesTask, List<KCIssueArticle>> {

    private String issueObjectId;

    public FetchArticlesTask(Session session) {
        super(session, "catalog", "articles");
    }

    /**
     * Must be set before the call: it fills the issue param and is also the id that parse looks
     * up.
     */
    public void setIssueObjectId(String issueObjectId) {
        this.issueObjectId = issueObjectId;
        Session.put(params, "issue", issueObjectId);
    }

    @Override
    protected List<KCIssueArticle> parse(final Object data) throws Exception {
        final List<KCIssueArticle> articles = new ArrayList<>();
        // The list is filled inside the transaction and returned after it, so mapping and count
        // are written together.
        ModelMapper.inTransaction(new ModelMapper.Work() {
            @Override
            public void run(Realm realm) throws Exception {
                articles.addAll(ModelMapper.mapAll(realm, KCIssueArticle.class, data));
                KCIssue issue = ModelMapper.find(realm, KCIssue.class, issueObjectId, false);
                // An issue not yet stored is left alone, and the articles are still returned.
                // Example: 12 mapped articles set numberOfArticles to 12.
                if (issue != null) {
                    issue.setNumberOfArticles(articles.size());
                }
            }
        });
        return articles;
    }
}
