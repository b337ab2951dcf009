import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game once per JVM in MicroEmulator without a screen, and runs the test class from the
 * MIDlet's own class loader, so the test sees the game's statics and its resources.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
  public EmulatorRunner(Class<?> klass) throws InitializationError {
    super(load(klass));
  }

  private static synchronized Class<?> load(Class<?> klass) throws InitializationError {
    try {
      if (MIDletBridge.getCurrentMIDlet() == null) {
        String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
            + new File("target/test-classes").getAbsolutePath();
        Headless.main(new String[] {"--quiet", "--appclasspath", path, "cMIDlet"});
      }
      MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      // JUnit's annotations and this runner (which presses the keys) stay the parent's classes
      String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After",
          "org.junit.runner.RunWith", EmulatorRunner.class.getName()};
      for (int i = 0; i < shared.length; i++) {
        loader.disableClassPreporcessing(shared[i]);
      }
      return loader.loadClass(klass.getName());
    } catch (Exception e) {
      throw new InitializationError(e);
    }
  }

  /** Presses and releases a key as the phone's keypad does. */
  public static void press(int keyCode) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    pause(150);
    display.keyReleased(keyCode);
    pause(150);
  }

  public static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
