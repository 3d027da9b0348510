import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator. The emulator is started headless once, with GameMIDlet,
 * as a phone starts it; the test class is then loaded by the MIDlet's own class loader, so it sees
 * the running MIDlet's classes, their package access and their resource loading, while the JUnit
 * classes it names stay the runner's. The canvas is then taken off the display, so the MIDlet's
 * repaint loop stops painting and the tests alone drive paint and keyPressed.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader;

    public MidletRunner(Class testClass) throws Exception {
        super(load(testClass));
    }

    private static synchronized Class load(Class testClass) throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--appclassloader", "delegating", "GameMIDlet"});
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
            String[] shared = {"org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.runner.RunWith", "MidletRunner"};
            for (int i = 0; i < shared.length; i++) {
                loader.disableClassPreporcessing(shared[i]);
            }
            loader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
        }
        return loader.loadClass(testClass.getName());
    }
}
