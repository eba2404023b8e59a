package com.evdarix.lib.mlkc.model;

import io.realm.RealmObject;

/**
 * An article of an issue's summary.
 */
public class KCIssueArticle extends RealmObject {

    private String objectId;
    private String mid;
    private KCIssue issue;
    private int position;
    private String rubricName;
    private String title;
    private String abstractText;

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
    public String getMid() { return mid; }
    public KCIssue getIssue() { return issue; }
    public void setIssue(KCIssue issue) { this.issue = issue; }
    public String getRubricName() { return rubricName; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAbstractText() { return abstractText; }
}
