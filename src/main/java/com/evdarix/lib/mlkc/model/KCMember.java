/*
 * Stores a subscriber account with its login, token and two local flags, isMain and
 * isAuthenticated. getMainAuthenticatedMember returns the member that has both flags set.
 * useAsMainMember keeps isMain on at most one member. Sign-in and logout are handed to the
 * session.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.network.requests.LogoutRequest;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.RealmHelper;

import io.realm.RealmObject;

/**
 * A subscriber account; the main member is the one the app signs in with.
 */
public class KCMember extends RealmObject {

    private String objectId;
    private String mid;
    private String login;
    // Local state, kept on the device
    private String password;
    private String token;
    private boolean isMain;
    private boolean isAuthenticated;

    /** Signs the member in at the backend (the session makes it the authenticated main member). */
    public static void authenticate(Session session, KCMember member) {
        session.authenticate(member);
    }

    public static KCMember getMainAuthenticatedMember() {
        // Both flags must be set; null when no member has both.
        return RealmHelper.getRealm().where(KCMember.class)
                .equalTo("isMain", true)
                .equalTo("isAuthenticated", true)
                .findFirst();
    }

    public static void logout(Session session, KCMember member, ApiRequest.Callback<LogoutRequest, LogoutRequest.Response> callback) {
        session.logout(member, callback);
    }

    /** Call within a transaction. */
    public static void setPassword(KCMember member, String password) {
        // Realm refuses writes to a managed object outside a write transaction.
        member.password = password;
    }

    /** Makes the member the only main member; call within a transaction. */
    public static void useAsMainMember(Session session, KCMember member) {
        // Clears isMain on every member first, the given one included if it was already main, so
        // afterwards it is the only main member.
        for (KCMember other : RealmHelper.getRealm().where(KCMember.class).equalTo("isMain", true).findAll()) {
            other.isMain = false;
        }
        member.isMain = true;
    }

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
    public String getMid() { return mid; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getPassword() { return password; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public void setIsAuthenticated(boolean isAuthenticated) { this.isAuthenticated = isAuthenticated; }
}
