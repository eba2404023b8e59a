package com.evdarix.app;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9, J11: side menu, account screen, sign-in against the backend stand-in, support mail, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    private Screen screen;

    @Before
    public void launch() throws Exception {
        screen = Screen.launch();
    }

    @After
    public void close() {
        screen.close();
    }

    /** Opens the side menu entry with the given title. */
    static void openMenu(Screen screen, String title) throws Exception {
        NavigationView nav = screen.activity.findViewById(R.id.nav_view_left);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                nav.getMenu().performIdentifierAction(item.getItemId(), 0);
            }
        }
        screen.settle(500);
    }

    /** The view of the main container whose text or hint is the given one. */
    static TextView find(Screen screen, String text) {
        TextView found = find(screen.activity.findViewById(R.id.app_main_container), text);
        if (found == null) {
            throw new AssertionError(text + " not in " + screen.texts());
        }
        return found;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())))) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the login and password on the account screen and taps the sign-in button. */
    static void signIn(Screen screen, String login, String password) throws Exception {
        find(screen, "Identifiant").setText(login);
        find(screen, "Mot de passe").setText(password);
        find(screen, "Se connecter").performClick();
        screen.settle(2000);
    }

    @Test
    public void signInThroughAccountScreenThenSignOut() throws Exception {
        openMenu(screen, "Mon compte");
        assertEquals("Mon compte", screen.toolbarTitle());
        assertTrue(screen.texts().toString(), screen.texts().contains("Déjà abonné(e) au magazine Escapades Hexagone."));

        signIn(screen, "abonne@example.com", "hexagone");
        KCMember member = KCMember.getMainAuthenticatedMember();
        assertEquals("abonne@example.com", member.getLogin());
        assertTrue(screen.texts().toString(), screen.texts().contains("Connecté(e) en tant que abonne@example.com"));

        find(screen, "Contacter l'assistance").performClick();
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("webmaster@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("App Version : ") && text.contains("Device Type : ")
                && text.contains("Member : abonne@example.com (abonne)"));

        find(screen, "Se déconnecter").performClick();
        screen.settle(2000);
        assertNull(KCMember.getMainAuthenticatedMember());
        assertTrue(screen.texts().toString(), screen.texts().contains("Se connecter"));
    }
}
