/*
 * Launches one screen and reports what it shows: the toolbar title, the current track, the rows
 * and then a PNG of its window under target/. The screen is chosen by the screen system property,
 * with Audio430207 as the default. A MediaHost is started only when a connection to its port
 * fails, so a host that is already running is reused.
 */
package com.mivorio.dev746621.app857611;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import mediahost.MediaHost;

/**
 * The start command (README): launches a screen under Robolectric through its launcher intent, as
 * a launcher would, lets the host run the services it starts and binds until it settles, then
 * prints what it shows and writes a screenshot under target/. Left out of the default test run.
 * It starts the stand-in media host when nothing answers on its port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio430207");
        // The probe socket is closed at once by try-with-resources. Any exception, such as a
        // refused connection, counts as no host.
        try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), MediaHost.PORT)) {
            System.out.println("Media host found on port " + MediaHost.PORT);
        } catch (Exception e) {
            new MediaHost(MediaHost.PORT);
            System.out.println("Started the stand-in media host on port " + MediaHost.PORT);
        }
        Screen screen = new Screen(name, new Intent());
        System.out.println("Screen: " + name);
        System.out.println("Toolbar: " + screen.toolbarTitle());
        System.out.println("Now playing: " + screen.text(R.id.track_title));
        System.out.println("Rows:");
        for (String row : screen.rows()) {
            System.out.println("  " + row);
        }

        // Native graphics mode lets the decor view draw real pixels. The bitmap takes the view's
        // laid-out size, and createBitmap throws if either side is zero.
        View root = screen.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File png = new File("target/" + name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }
}
