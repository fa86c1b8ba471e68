/*
 * A JUnit test that also runs as a program: main runs this class through JUnitCore and exits with
 * 0 on success, 1 otherwise. start() decides from system properties whether to start its own
 * server and whether to sign in. It waits for the session check to settle before capturing texts
 * and pixels. Any process it started is destroyed in finally, even when a step throws.
 */
package com.zalvetor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.startup.InitializationProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the app's host here. It starts the manifest's InitializationProvider as
 * Android would, launches MainActivity against the server stand-in (or -Dedossier.server), signs in
 * when -Dedossier.email and -Dedossier.password are given, prints the screen's texts and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Runs in the fixed order: startup provider, then the activity, then the capture.
     */
    @Test public void start() throws Exception {
        // A server process is started only when no server property is set. An empty value counts
        // as unset, so -Dedossier.server= still starts one.
        Process server = setting("edossier.server") == null ? Screen.server() : null;
        try {
            // The startup provider is set up before any activity exists, so its initialisers run
            // first.
            Robolectric.setupContentProvider(InitializationProvider.class, "com.zalvetor.app.androidx-startup");
            String email = setting("edossier.email"), password = setting("edossier.password");
            // Without an email the activity is built signed out. An email without a password
            // passes a null password on to signIn.
            MainActivity activity = email != null ? Screen.signIn(email, password) : Robolectric.buildActivity(MainActivity.class).setup().get();
            // This waits until the session-check text is gone, so the printout and image show the
            // screen that follows it rather than the loading state.
            Screen.await(() -> !Screen.texts(Screen.root(activity)).contains("Checking your eDossier session…"));
            View root = Screen.root(activity);
            System.out.println("Screen of MainActivity:");
            for (String text : Screen.texts(root)) System.out.println("  " + text);
            // The bitmap takes the laid-out root's size, and NATIVE graphics mode makes draw()
            // produce real pixels.
            Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(image));
            // The path is relative to the working directory, and the target directory must already
            // exist for the stream to open.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Saved target/screen.png");
        } finally { if (server != null) server.destroy(); }
    }

    /**
     * Returns null for both an unset and an empty property.
     */
    private static String setting(String name) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? null : value;
    }
}
