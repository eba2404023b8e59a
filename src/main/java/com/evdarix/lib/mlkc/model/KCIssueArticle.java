/*
 * Stores one article of an issue's summary, linked to that issue through issue and ordered among
 * the other articles by position.
 */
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
    public String getMid() { return mid; }
    public KCIssue getIssue() { return issue; }
    public String getRubricName() { return rubricName; }
    public String getTitle() { return title; }
    public String getAbstractText() { return abstractText; }
}
