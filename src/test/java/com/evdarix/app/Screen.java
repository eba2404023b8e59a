package com.evdarix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.backend.KioskBackend;
import com.evdarix.standalone.app.detoursenfrancemagazine.R;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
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
        Realm.getDefaultInstance().deleteAll();
        KioskBackend backend = KioskBackend.start();
        System.setProperty("kiosk.api.url", backend.url());
        Screen screen = new Screen(backend, Robolectric.buildActivity(AppActivity.class).setup());
        screen.settle(3000);
        return screen;
    }

    /** Lets the main looper, its timers and the worker run for about the given time. */
    public void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String toolbarTitle() {
        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        return title == null ? "" : title.toString();
    }

    public List<String> menuEntries() {
        List<String> entries = new ArrayList<>();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return entries;
    }

    /** The texts shown in the main container, in view order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.app_main_container), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the window into a PNG file. */
    public File picture(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public void close() {
        controller.pause().stop().destroy();
        backend.stop();
    }
}
