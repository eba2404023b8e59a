/*
 * Stores six KCIssueArticle rows for one issue and shows IssueSummaryFragment for that issue's mid
 * in a bare FragmentActivity. It then compares the visible texts in order. Articles are expected
 * in position order, with a rubric heading each time the rubric differs from the previous shown
 * article. Titles lose their markup and surrounding spaces, and an abstract's line break becomes a
 * space. The activity is then saved, destroyed and rebuilt with Realm emptied, so the same texts
 * must come from the saved state alone.
 */
package com.evdarix.mlks.issue.cards;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evdarix.app.Screen;
import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.model.KCIssueArticle;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IssueSummaryFragmentTest {

    @Test
    public void groupsArticlesByRubricRunAndRestoresFromState() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.deleteAll();
        // stored out of order: the list follows the position
        String[][] articles = {{"3", "Escapades", "Le retour"}, {"0", "Escapades", "Luberon"}, {"1", "Escapades", "Somme"},
                {"2", null, "Sans rubrique"}, {"4", "Gourmandises", "La table"}, {"5", "Escapades", "Cévennes"}};
        JSONArray json = new JSONArray();
        for (String[] a : articles) {
            // Each article nests its issue as an object carrying mid m1, which is the key the
            // fragment is opened with below.
            json.put(new JSONObject().put("objectId", "art-" + a[0]).put("issue", new JSONObject("{objectId: 'iss-1', mid: 'm1'}"))
                    .put("position", Integer.parseInt(a[0])).put("rubricName", a[1]).put("title", " <b>" + a[2] + "</b> ")
                    .put("abstractText", "Deux\nlignes"));
        }
        ModelMapper.mapAll(realm, KCIssueArticle.class, json);

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, IssueSummaryFragment.newInstance("m1")).commitNow();
        // In position order, 0 Luberon and 1 Somme open the Escapades run. 2 has no rubric and is
        // left out entirely, so 3 Le retour stays in the same run. Then 4 brings a Gourmandises
        // heading, and 5 starts a second Escapades heading, because the rubric changed in between.
        List<String> expected = Arrays.asList("Escapades", "Luberon", "Deux lignes", "Somme", "Deux lignes",
                "Le retour", "Deux lignes", "Gourmandises", "La table", "Deux lignes", "Escapades", "Cévennes", "Deux lignes");
        assertEquals(expected, texts(controller.get()));

        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // With Realm emptied, the restored fragment cannot reread the articles and must rebuild
        // its list from the Bundle.
        realm.deleteAll();
        ActivityController<FragmentActivity> restored = Robolectric.buildActivity(FragmentActivity.class).setup(state);
        assertEquals(expected, texts(restored.get()));
    }

    private static List<String> texts(FragmentActivity activity) {
        View root = activity.findViewById(android.R.id.content);
        // Measure and layout are run by hand so the fragment's views get sizes before their texts
        // are gathered.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return Screen.texts(root);
    }
}
