/*
 * A single Robolectric test that brings up the launcher activity with the cache service bound and
 * records what its first screen shows, as text on standard output and as a PNG file.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here: launches AudioplayerActivity as the launcher
 * would, lets its services and loopers run, prints the texts of the first screen and writes a
 * picture of it to target/first-screen.png. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void start() throws IOException {
    ServiceHost host = new ServiceHost();
    // Binding happens before the activity is built.
    host.bindCacheService();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    AudioplayerActivity activity =
        Robolectric.buildActivity(AudioplayerActivity.class, launch).setup().get();
    host.runAll();
    View screen = activity.getWindow().getDecorView();
    // Idling the main looper runs the work posted during setup and by the services, so the views
    // hold their final texts and layout before they are read and drawn.
    shadowOf(activity.getMainLooper()).idle();

    System.out.println("First screen of " + activity.getTitle() + ":");
    printTexts(screen);
    // Uses the decor view's laid-out size; Bitmap.createBitmap throws if either dimension is still
    // zero.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
        Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    File file = new File("target/first-screen.png").getAbsoluteFile();
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value of 100 is ignored.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the first screen: " + file);
  }

  private static void printTexts(View view) {
    // isShown requires this view and all its ancestors to be visible. A TextView is printed and
    // not descended into; any other ViewGroup is walked depth-first in child order.
    if (view instanceof TextView && view.isShown()) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() > 0) {
        System.out.println("  " + text);
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
