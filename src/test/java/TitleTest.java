import java.awt.Font;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TitleTest {

    private static final int WIDTH = 120, HEIGHT = 120;

    private static AppletHost titleHost() throws Exception {
        // Red falls and blue rises by one a step, green falls from 0xff: entry c is (64-c, 255-c, c).
        return new AppletHost("text", "W", "font", "Dialog", "fontsize", "100", "bold", "Yes",
                "italic", "no", "speed", "90", "phase", "0", "amplitude", "-14", "sleeptime", "10",
                "background", "336699", "graduation1", "40ff00", "graduation2", "00bf40", "image", "missing.png");
    }

    @Test
    public void textTakesTheGradientAtItsWaveShiftedRow() throws Exception {
        sinusgradtitle applet = titleHost().join(new AppletHost.Unlocked(), WIDTH, HEIGHT);
        applet.init();
        applet.computeWave();
        int[] text = (int[]) AppletHost.get(applet, "sourcePixels");
        int[] pixels = (int[]) AppletHost.get(applet, "pixelBuffer");
        // One frame at speed 90 puts the angle at pi/2: -14 * (1 + sin(pi/4) + sin(pi)) = -23.9.
        int offset = -23;
        int textPixels = 0;
        boolean clampedLow = false, clampedHigh = false;
        for (int i = 0; i < pixels.length; i++) {
            int y = i / WIDTH;
            if (text[i] == -1) {
                int c = Math.max(0, Math.min(64, y + offset));
                clampedLow |= y + offset < 0;
                clampedHigh |= y + offset > 64;
                assertEquals("text pixel at row " + y, 0xff000000 | (64 - c) << 16 | (255 - c) << 8 | c, pixels[i]);
                textPixels++;
            } else {
                assertEquals("background pixel " + i, 0xff336699, pixels[i]);
            }
        }
        assertTrue("too few text pixels: " + textPixels, textPixels > 500);
        assertTrue("text rows do not reach both palette ends", clampedLow && clampedHigh);
    }

    @Test
    public void settingsAreReadByTheirRules() throws Exception {
        AppletHost host = titleHost();
        sinusgradtitle applet = host.join(new AppletHost.Unlocked(), WIDTH, HEIGHT);
        host.params.put("phase", "1f");
        applet.readParameters();
        assertEquals(0x336699, applet.getIntSetting("background", 16));
        assertEquals(100, applet.getIntSetting("fontsize", 10));
        assertEquals(0, applet.getIntSetting("phase", 10));
        assertEquals(0, applet.getIntSetting("nothing", 10));
        Font font = (Font) AppletHost.get(applet, "font");
        assertTrue(font.isBold());
        assertFalse(font.isItalic());

        host.params.put("bold", "nope");
        host.params.put("italic", "y");
        applet.readParameters();
        font = (Font) AppletHost.get(applet, "font");
        assertFalse(font.isBold());
        assertTrue(font.isItalic());
    }
}
