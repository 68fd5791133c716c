import java.awt.image.BufferedImage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void initStopsAtTheRegistrationCheck() throws Exception {
        AppletHost host = new AppletHost("text", "Title");
        Thread init = AppletHost.initInBackground(host.join(new sinusgradtitle(), 300, 60));
        host.awaitStatus("ERROR! The demicron parameter must be specified!");
        assertTrue("init returned", init.isAlive());

        AppletHost wrong = new AppletHost("demicron", "not the registration");
        AppletHost.initInBackground(wrong.join(new sinusgradtitle(), 300, 60));
        wrong.awaitStatus("ERROR! The demicron parameter is incorrect!");
    }

    @Test
    public void checkRegistrationWithOtherSettingsShowsTheNotice() throws Exception {
        AppletHost host = new AppletHost("text", "W", "font", "Dialog", "fontsize", "30", "bold", "n",
                "italic", "n", "background", "000000", "graduation1", "0000ff", "graduation2", "00ff00",
                "image", "missing.png", "demicron", "other", "reg", "other");
        sinusgradtitle applet = host.join(new AppletHost.Unlocked(), 240, 60);
        applet.init();
        BufferedImage screen = new BufferedImage(240, 60, BufferedImage.TYPE_INT_ARGB);
        AppletHost.set(applet, "screenGraphics", screen.getGraphics());

        AppletHost.set(applet, "registered", true);
        applet.paint(screen.getGraphics());
        assertFalse("notice drawn while registered", hasYellow(screen));

        applet.checkRegistration();
        assertEquals(false, AppletHost.get(applet, "registered"));
        applet.paint(screen.getGraphics());
        assertTrue("no registration notice", hasYellow(screen));
        assertEquals(0xff000000, screen.getRGB(239, 59));
    }

    private static boolean hasYellow(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) == 0xffffff00) {
                    return true;
                }
            }
        }
        return false;
    }
}
