import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Test host: joins an applet the way its host does, inside a Frame, serving PARAMs and a temporary
 * codebase folder and recording the last status line.
 */
class AppletHost implements AppletStub, AppletContext {

    /** Starts behind the registration check: verifyDemicron does nothing, registered stays false. */
    static class Unlocked extends sinusgradtitle {
        public void verifyDemicron() {
        }
    }

    final Map<String, String> params = new HashMap<>();
    final Path codeBase;
    volatile String status;

    AppletHost(String... nameValues) throws IOException {
        codeBase = Files.createTempDirectory("codebase");
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
    }

    <T extends Applet> T join(T applet, int width, int height) {
        Frame frame = new Frame();
        frame.setLayout(null);
        frame.add(applet);
        applet.setStub(this);
        applet.setBounds(0, 0, width, height);
        frame.addNotify();
        return applet;
    }

    /** Runs init on a daemon thread, as init may block for good at the registration check. */
    static Thread initInBackground(Applet applet) {
        Thread thread = new Thread(applet::init);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    void awaitStatus(String expected) {
        if (!waitFor(() -> expected.equals(status))) {
            assertEquals("status after 10 s", expected, status);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        if (!waitFor(condition)) {
            fail("timed out waiting for " + what);
        }
    }

    /** Polls the condition for up to 10 seconds and tells whether it came true. */
    private static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** Reads a private field of the applet. */
    static Object get(Object target, String name) {
        try {
            return field(name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private field of the applet, as only a test may. */
    static void set(Object target, String name, Object value) {
        try {
            field(name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = sinusgradtitle.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return codeBase.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
        this.status = status;
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
