package com.evdarix.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app against the kiosk backend stand-in, prints what the screen shows and
 * writes target/screenshots/start.png. Run with `mvn -q test -Dtest=AppStart`.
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
        screen.close();
    }
}
