package com.zalvetor.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Process server;

    @Before public void start() throws Exception { server = Screen.server(); }
    @After public void stop() { server.destroy(); }

    @Test public void signedOutLaunchShowsTheSignInForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.awaitText(activity, "Sign in");
        assertTrue(Screen.texts(Screen.root(activity)).contains("Microsoft sign in or other options"));
    }
}
