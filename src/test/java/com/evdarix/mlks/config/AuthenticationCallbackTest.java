package com.evdarix.mlks.config;

import com.evdarix.app.ScreenTestBase;
import com.evdarix.lib.mlkc.model.KCMember;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** AppSettings.handleAuthenticationCallback: the sign-in page's callback URL signs the member in. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationCallbackTest extends ScreenTestBase {

    @Test
    public void callbackTokenSignsTheMemberIn() throws Exception {
        // The token a sign-in page would have been handed by the backend
        String token = ((JSONObject) screen.activity.getSession().call("member", "login",
                new JSONObject().put("login", "lecteur@example.com").put("password", "escapade"))).getString("token");

        screen.activity.getAppConfig().handleAuthenticationCallback(screen.activity, null, "https://auth.example/done?token=" + token);
        screen.settle(2000);
        assertEquals("lecteur@example.com", KCMember.getMainAuthenticatedMember().getLogin());
    }
}
