/*
 * Stores an issue and works out its purchase state and which release to act on. getStatus ranks
 * ownership above an ongoing purchase, and an ongoing purchase above having a product. getRelease
 * picks the first release of a content type. requestContent combines both with
 * KCIssueRelease.getStatus to open, download or buy through the session. ModelMapper writes only
 * fields named by incoming keys, so the local-state fields keep their values through a refresh.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Date;

/**
 * An issue of a title version, with its releases (downloadable contents).
 */
public class KCIssue extends RealmObject {

    public enum Status {
        NONE, PURCHASABLE, PURCHASING, OWNED
    }

    private String objectId;
    private String mid;
    private String name;
    private String cover;
    private Date date;
    private KCVersion parentVersion;
    private boolean inCatalog;
    private boolean isFree;
    private boolean hasRight;
    private boolean isPreview;
    private KCIssue preview;
    private boolean isAddIn;
    private KCIssue addInParentIssue;
    private String productId;
    private RealmList<KCIssueRelease> releases = new RealmList<>();
    // Local state, kept on the device
    private boolean inLibrary;
    private boolean isPurchasing;
    private int numberOfArticles;

    /** OWNED with a right or when free, PURCHASING while bought, PURCHASABLE with a product. */
    public static Status getStatus(KCIssue issue) {
        // For example, a free issue that is still marked as purchasing is OWNED, not PURCHASING.
        if (issue.hasRight || issue.isFree) {
            return Status.OWNED;
        }
        if (issue.isPurchasing) {
            return Status.PURCHASING;
        }
        return issue.productId != null ? Status.PURCHASABLE : Status.NONE;
    }

    public static KCIssueRelease getDefaultRelease(Session session, KCIssue issue) {
        return getRelease(issue, null);
    }

    /** The release of that content type (the default one when null), or null. */
    static KCIssueRelease getRelease(KCIssue issue, String contentType) {
        // Searched in list order and the first match is returned; a null content type takes the
        // first release, and an empty list gives null.
        for (KCIssueRelease release : issue.releases) {
            if (contentType == null || contentType.equals(release.getContentType())) {
                return release;
            }
        }
        return null;
    }

    /** The release whose content is on the device (downloaded, installing or installed), or null. */
    public static KCIssueRelease getIssueRealeaseToOpenOrInstall(Session session, KCIssue issue, String contentType) {
        KCIssueRelease release = getRelease(issue, contentType);
        if (release == null) {
            return null;
        }
        // Only states where content is on the device qualify; NONE, DOWNLOADABLE, QUEUED,
        // DOWNLOADING and PAUSED give null.
        switch (KCIssueRelease.getStatus(release)) {
            case DOWNLOADED:
            case INSTALLING:
            case AVAILABLE:
                return release;
            default:
                return null;
        }
    }

    /**
     * Opens an installed release, downloads (and installs) one that is not, or buys a
     * purchasable issue without content.
     */
    public static void requestContent(Session session, KCIssue issue, String contentType) {
        KCIssueRelease release = getRelease(issue, contentType);
        if (release != null) {
            // For example, an owned issue whose release was never downloaded reads DOWNLOADABLE
            // and starts a download with autostart set.
            switch (KCIssueRelease.getStatus(release)) {
                case AVAILABLE:
                    session.openRelease(issue, release);
                    return;
                case DOWNLOADABLE:
                case PAUSED:
                case DOWNLOADED:
                    session.download(release, true);
                    return;
                // A transfer or install already under way is left alone, so repeated calls start
                // nothing new.
                case QUEUED:
                case DOWNLOADING:
                case INSTALLING:
                    return;
                default:
                    break;
            }
        }
        // Reached when there is no release of that type or its status is NONE, as for any issue
        // not owned; only a purchasable issue is bought.
        if (getStatus(issue) == Status.PURCHASABLE) {
            session.purchaseIssue(issue);
        }
    }

    public static void removeContent(Session session, KCIssue issue, String contentType) {
        KCIssueRelease release = getRelease(issue, contentType);
        if (release != null) {
            session.removeContent(issue, release);
        }
    }

    public static KCIssue getPreview(KCIssue issue) {
        return issue.preview;
    }

    public static KCProduct getProduct(KCIssue issue) {
        if (issue.productId == null) {
            return null;
        }
        // Null when the product with that objectId is not stored.
        return RealmHelper.getRealm().where(KCProduct.class).equalTo("objectId", issue.productId).findFirst();
    }

    /** The add-ins of the issue, newest first. */
    public static RealmResults<KCIssue> getAddIns(KCIssue issue) {
        // Issues whose addInParentIssue carries this objectId, newest date first.
        return RealmHelper.getRealm().where(KCIssue.class)
                .equalTo("addInParentIssue.objectId", issue.objectId)
                .findAllSorted("date", io.realm.Sort.DESCENDING);
    }

    public String getObjectId() { return objectId; }
    public String getMid() { return mid; }
    public String getName() { return name; }
    public String getCover() { return cover; }
    public Date getDate() { return date; }
    public KCVersion getParentVersion() { return parentVersion; }
    /**
     * True for a free issue even when hasRight is false, as in getStatus.
     */
    public boolean getHasRight() { return hasRight || isFree; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public boolean getIsAddIn() { return isAddIn; }
    public KCIssue getAddInParentIssue() { return addInParentIssue; }
    public String getProductId() { return productId; }
    public void setInLibrary(boolean inLibrary) { this.inLibrary = inLibrary; }
    public void setIsPurchasing(boolean isPurchasing) { this.isPurchasing = isPurchasing; }
    public int getNumberOfArticles() { return numberOfArticles; }
    public void setNumberOfArticles(int numberOfArticles) { this.numberOfArticles = numberOfArticles; }
}
