/*
 * launch empties the Realm store, starts a KioskBackend and sets the kiosk.api.url system property
 * to its url before AppActivity is built, so the address is in place when the activity starts. The
 * instance then holds the backend, the activity controller and the activity for one test, and
 * close must be called to end both. The view queries all, texts, find and tap walk the visible
 * view tree depth-first, so results follow child order, and settle advances the main looper clock
 * in small steps while letting other threads run between them. Other helpers read the side menu,
 * library tabs, Realm issues, private fields, app events and a picture of the window.
 */
package com.evdarix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.backend.KioskBackend;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.events.AppEvent;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs AppActivity against the kiosk backend stand-in and reads what its screen shows.
 */
public final class Screen {

    public final KioskBackend backend;
    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;

    private Screen(KioskBackend backend, ActivityController<AppActivity> controller) {
        this.backend = backend;
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the backend stand-in, points the app at it and launches AppActivity. */
    public static Screen launch() throws Exception {
        // Removes every object stored by earlier launches so each test starts from an empty store.
        Realm.getDefaultInstance().deleteAll();
        KioskBackend backend = KioskBackend.start();
        System.setProperty("kiosk.api.url", backend.url());
        // setup takes the activity through create, start, resume and visible; the 3000 ms settle
        // then lets the first backend replies and the screens they fill finish before a test
        // looks.
        Screen screen = new Screen(backend, Robolectric.buildActivity(AppActivity.class).setup());
        screen.settle(3000);
        return screen;
    }

    /** Lets the main looper, its timers and the worker run for about the given time. */
    public void settle(long millis) throws InterruptedException {
        // Each round moves looper time by 100 ms and sleeps 20 ms of real time so worker threads
        // can post their results; settle(1000) is 10 rounds and about 200 ms of wall time,
        // settle(250) rounds up to 3 rounds, and settle(0) runs none, leaving only the final idle
        // for tasks already due.
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String toolbarTitle() {
        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        // An unset title reads as the empty string, so callers never compare against null.
        return title == null ? "" : title.toString();
    }

    public List<String> menuEntries() {
        List<String> entries = new ArrayList<>();
        // String.valueOf turns a null item title into the text "null".
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return entries;
    }

    /** The texts shown in the main container, in view order. */
    public List<String> texts() {
        return texts(activity.findViewById(R.id.app_main_container));
    }

    /** The texts shown under root, in view order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : all(root)) {
            // Empty texts are left out; buttons and edit fields are TextView subclasses, so their
            // labels are included too.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The visible views under root (root included), in view order. */
    public static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        // A view that is not VISIBLE is skipped with its whole subtree, so children of an
        // invisible or gone parent never count, whatever their own visibility.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** The first visible view of the type under root, showing that text or hint unless text is null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // Returns the first match in depth-first order; on none the error lists the texts that are
        // present.
        for (View view : all(root)) {
            if (type.isInstance(view) && (text == null || shows(view, text))) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text + " in " + texts(root));
    }

    /** The view of the window showing that text or hint. */
    public TextView find(String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares the characters whatever the CharSequence type, spanned text
        // included; a null hint becomes "null" through String.valueOf, so only a search for that
        // word could match it.
        return view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())));
    }

    /** Clicks the clickable view under root showing that text, else the first clickable parent of the first one. */
    public static void tap(View root, String text) {
        View view = null;
        for (View v : all(root)) {
            // The first view showing the text is kept unless a later one is clickable while the
            // kept one is not; for a plain label followed by a clickable button with the same
            // text, the button is chosen.
            if (shows(v, text) && (view == null || v.isClickable() && !view.isClickable())) {
                view = v;
            }
        }
        if (view == null) {
            throw new AssertionError(text + " not in " + texts(root));
        }
        // When no match is clickable, the kept view's ancestors are climbed to the first clickable
        // one; some ancestor must be clickable.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Clicks the view of the window showing that text (see tap(View, String)). */
    public void tap(String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Opens the side menu entry with the given title. */
    public void openMenu(String title) throws InterruptedException {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry with that title is run, not only the first; no match runs nothing but
            // still settles.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        settle(500);
    }

    /** The types of the app events from now on, in order. */
    public List<AppEvent.EventType> recordEvents() {
        List<AppEvent.EventType> events = new ArrayList<>();
        // The subscription is never disposed, so the list keeps filling for as long as the action
        // subject emits.
        activity.getActionSubject().subscribe(event -> events.add(event.getType()));
        return events;
    }

    /** The fragment of the library's tab at that position, the library being the root screen. */
    public Fragment libraryTab(int position) {
        // The library's tab fragments are children of the fragment tagged ROOT_FRAGMENT_TAG, each
        // with its position under POSITION_KEY; the first with that position is returned.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG").getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("POSITION_KEY") == position) {
                return f;
            }
        }
        throw new AssertionError("no library tab " + position);
    }

    public static KCIssue issue(String objectId) {
        // Returns the first stored issue with that objectId, or null when none is stored.
        return Realm.getDefaultInstance().where(KCIssue.class).equalTo("objectId", objectId).findFirst();
    }

    /** The value of a field of owner, declared in its class or a superclass. */
    public static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through the superclasses, so a field in a subclass hides
        // one of the same name above it; once a class has no superclass, the NoSuchFieldException
        // is rethrown.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Draws the window into a PNG file. */
    public File picture(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
        // height, so the window must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates the folder when needed and
        // an existing file of that name is overwritten.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public void close() {
        // The activity is taken through pause, stop and destroy first, and only then is the
        // backend stopped.
        controller.pause().stop().destroy();
        backend.stop();
    }
}
