/*
 * Launches the app on a fixed 360x640 dp xhdpi screen with native graphics so that screenshots
 * render real pixels. It prints the toolbar title, side menu entries and visible texts, and saves
 * a picture. It then taps the first title of the first category row, prints the issue cards of the
 * page in view and saves a second picture.
 */
package com.evdarix.app;

import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.mlks.core.ui.issue.IssueCardView;
import com.evdarix.mlks.ui.kiosk.catalog.views.CategoryView;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashSet;

/**
 * The start: launches the app against the kiosk backend stand-in, prints what the screen shows and
 * writes target/screenshots/start.png; then opens the first title's issues (issues.png). Run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Screen screen = Screen.launch();
        System.out.println("Toolbar: " + screen.toolbarTitle());
        System.out.println("Side menu: " + screen.menuEntries());
        System.out.println("Kiosk:");
        for (String text : screen.texts()) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + screen.picture("start").getPath());
        // A tap on the first title of the home screen opens its issue list.
        View title = ((ViewGroup) Screen.find(screen.activity.findViewById(R.id.app_main_container),
                CategoryView.class, null).getChildAt(1)).getChildAt(0);
        // The lookup relies on CategoryView's layout: child 1 of the row is its RecyclerView,
        // since child 0 is the name, and that list's child 0 is the first title.
        title.performClick();
        screen.settle(3000);
        System.out.println("Issues of " + screen.toolbarTitle() + " / " + screen.texts().get(0) + ":");
        ViewGroup pager = (ViewGroup) ((ViewGroup) Screen.find(screen.activity.findViewById(R.id.app_main_container),
                TabLayout.class, null).getParent().getParent()).getChildAt(1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the page whose left edge equals the pager's scroll offset is printed, which is
            // the page in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                print(pager.getChildAt(i));
            }
        }
        System.out.println("Picture: " + screen.picture("issues").getPath());
        screen.close();
    }

    /** Prints the version name, then each issue card's name, date and status on one line. */
    private static void print(View view) {
        if (view instanceof IssueCardView) {
            // Texts repeated inside a card are printed once, in the order first seen.
            System.out.println("  " + TextUtils.join(" | ", new LinkedHashSet<>(Screen.texts(view))));
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println(" " + ((TextView) view).getText());
        }
        // The loop never descends into an IssueCardView, so a card's texts are not printed twice.
        for (int i = 0; !(view instanceof IssueCardView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
