package cn.obrovan.y1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person opens it: MainActivity under Robolectric, then each comma-separated
 * argument tapped in order (the visible text of a button, card or dialog item). Prints the texts on screen and
 * writes the window to target/screen.png. With -Dy1.hotspot=true the phone is on the reader's
 * hotspot and the reader starts 传书.
 */
public class Launch {
 public static void main(String[] args) {
  System.setProperty("y1.taps", String.join(" ", args));
  Result result = JUnitCore.runClasses(Run.class);
  result.getFailures().forEach(f -> System.err.println(f.getTrace()));
  System.exit(result.wasSuccessful() ? 0 : 1);
 }

 @RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
 public static class Run {
  @Test public void run() throws Exception {
   Phone.install(); Https.start();
   Reader reader = Reader.install(RuntimeEnvironment.getApplication()); reader.on();
   MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   Screen screen = new Screen(activity);
   if (Boolean.getBoolean("y1.hotspot")) {Phone.joinHotspot(); Screen.idle(); reader.hotspot(true);}
   for (String tap : System.getProperty("y1.taps").split(","))
    if (!tap.isEmpty()) {System.out.println("> " + tap); screen.tap(tap);}
   screen.texts().forEach(System.out::println);
   View root = screen.root();
   Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
     Bitmap.Config.ARGB_8888);
   root.draw(new Canvas(bitmap));
   try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);}
   System.out.println("screen: target/screen.png");
  }
 }
}
