package com.evdarix.app;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Screen screen;

    @Before
    public void launch() throws Exception {
        screen = Screen.launch();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void startShowsSideMenuAndCatalogFromBackend() {
        List<String> menu = screen.menuEntries();
        assertEquals("Kiosque", menu.get(0));
        assertTrue(menu.toString(), menu.contains("Mes éditions"));
        assertEquals("Kiosque", screen.toolbarTitle());
        List<String> texts = screen.texts();
        assertTrue(texts.toString(), texts.contains("Voyages"));
        assertTrue(texts.toString(), texts.contains("Gastronomie"));
        assertTrue(texts.toString(), texts.contains("Escapades Hexagone"));
        assertTrue(texts.toString(), texts.contains("Tables de France"));
    }
}
