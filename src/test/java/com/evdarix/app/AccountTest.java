/*
 * Robolectric tests of the account flow, driven through the screen helper by the French labels the
 * app displays. The first signs in on the account screen, survives an account sync while typing,
 * checks the signed-in layout, the support mail intent and sign-out. The second configures an
 * authentication page and expects loading its callback URL with a valid token to sign the member
 * in.
 */
package com.evdarix.app;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Side menu, account screen, sign-in against the backend stand-in, support mail, sign-out; the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ScreenTestBase {

    @Test
    public void signInThroughAccountScreenThenSignOut() throws Exception {
        screen.openMenu("Mon compte");
        assertEquals("Mon compte", screen.toolbarTitle());
        assertTrue(screen.texts().toString(), screen.texts().contains("Déjà abonné(e) au magazine Escapades Hexagone."));

        // Login and password typed on the account screen, then the sign-in button
        screen.find("Identifiant").setText("abonne@example.com");
        screen.find("Mot de passe").setText("hexagone");
        // An account sync finishing meanwhile leaves what is typed
        screen.activity.getSession().refreshAccount();
        screen.settle(1000);
        // Signing in must rebuild the screen into its signed-in layout, which the text check
        // confirms.
        screen.find("Se connecter").performClick();
        screen.settle(2000);
        KCMember member = KCMember.getMainAuthenticatedMember();
        assertEquals("abonne@example.com", member.getLogin());
        assertTrue(screen.texts().toString(), screen.texts().contains("Connecté(e) en tant que abonne@example.com"));

        // A free issue's button shows to the member as well
        screen.activity.showFragment(IssueDetailsFragment.newInstance(Screen.issue("iss-esh-10")));
        screen.settle(500);
        Screen.find(screen.activity.getWindow().getDecorView(), Button.class, "Télécharger");
        // Back returns to the account screen before its support button is looked up.
        screen.activity.onBackPressed();
        screen.settle(500);

        screen.find("Contacter l'assistance").performClick();
        // The support mail arrives as a chooser wrapping the mail intent. Its body must hold the
        // app version, the device type and the member line.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("webmaster@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("App Version : ") && text.contains("Device Type : ")
                && text.contains("Member : abonne@example.com (abonne)"));

        // After sign-out no member remains and the sign-in button is back, which shows the form
        // was rebuilt.
        screen.find("Se déconnecter").performClick();
        screen.settle(2000);
        assertNull(KCMember.getMainAuthenticatedMember());
        assertTrue(screen.texts().toString(), screen.texts().contains("Se connecter"));
    }

    @Test
    public void signInPageCallbackSignsTheMemberIn() throws Exception {
        // The activity's config is replaced by reflection with one giving an authentication URL
        // and a callback URL, under which the account entry must show a WebView.
        ReflectionHelpers.setField(screen.activity, "appConfig", new AppConfig() {
            @Override
            public String getAuthenticationUrl() {
                return "https://auth.example/login";
            }

            @Override
            public String getAuthenticationCallbackUrl() {
                return "https://auth.example/done";
            }
        });
        // The token a sign-in page would have been handed by the backend
        String token = ((JSONObject) screen.activity.getSession().call("member", "login",
                new JSONObject().put("login", "lecteur@example.com").put("password", "escapade"))).getString("token");

        screen.openMenu("Mon compte");
        WebView page = Screen.find(screen.activity.getWindow().getDecorView(), WebView.class, null);
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // The page callbacks run first for the loaded page. Loading the callback URL with the
        // token must then sign in the member the token belongs to.
        page.loadUrl("https://auth.example/done?token=" + token);
        screen.settle(2000);
        assertEquals("lecteur@example.com", KCMember.getMainAuthenticatedMember().getLogin());
    }
}
