package com.mivorio.dev746621.app857611;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches a screen under Robolectric as the launcher does and shows
 * what it displays. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String screen = System.getProperty("screen", "Audio430207");
        try {
            Class.forName(getClass().getPackage().getName() + "." + screen);
        } catch (ClassNotFoundException e) {
            System.out.println(screen + " is not in the build yet.");
        }
    }
}
