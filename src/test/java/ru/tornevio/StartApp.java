/*
 * Launches the app once with the Phone helper's print flag on, so the run shows what each screen
 * displays and asserts nothing.
 */
package ru.tornevio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (see the README): the launcher, then each screen it opens,
 * against the stub server, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Phone phone = new Phone();
        phone.print = true;
        phone.launch();
    }
}
