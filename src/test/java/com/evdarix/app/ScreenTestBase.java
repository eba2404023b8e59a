/*
 * Gives each test its own Screen, launched before and closed after it, so no activity or backend
 * carries over.
 */
package com.evdarix.app;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that each run on their own launched Screen, closed after the test. */
public abstract class ScreenTestBase {

    protected Screen screen;

    @Before
    public void launchScreen() throws Exception {
        screen = Screen.launch();
    }

    @After
    public void closeScreen() {
        screen.close();
    }
}
