package com.mellevik.icebreaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import standins.CameraApp;
import standins.InstagramApp;
import standins.Page;

/**
 * The app's start on Robolectric's host: mvn test -Dtest=Start -Dmessages=FILE [-Dphoto=JPEG].
 * Android creates MainActivity, then this plays the web page: it posts each line of FILE to the
 * bridge and prints each script the bridge sends back and each activity the app starts. The camera
 * stand-in answers with the photo, or cancels without one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        CameraApp.install();
        InstagramApp.install();
        Page page = Page.launch();
        String photo = System.getProperty("photo");

        for (String message : Files.readAllLines(Path.of(System.getProperty("messages")))) {
            page.post(message);
            for (Intent started; (started = shadowOf(page.activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started.toUri(0));
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction())) {
                    CameraApp.answer(page.activity, started, photo == null ? null : new File(photo));
                    Page.settle();
                }
            }
            page.scripts().forEach(script -> System.out.println("reply: " + script));
        }
    }
}
