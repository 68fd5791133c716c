import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class AnimationTest {

    private static AppletHost host(String image) throws Exception {
        return new AppletHost("text", "W", "font", "Dialog", "fontsize", "30", "bold", "y", "italic", "n",
                "speed", "10", "phase", "6", "amplitude", "10", "sleeptime", "10", "background", "000000",
                "graduation1", "ff0000", "graduation2", "0000ff", "image", image);
    }

    /** Joins and initializes the applet behind the registration check, marked registered. */
    private static sinusgradtitle registered(AppletHost host, int width, int height) throws Exception {
        sinusgradtitle applet = host.join(new AppletHost.Unlocked(), width, height);
        applet.init();
        AppletHost.set(applet, "registered", true);
        return applet;
    }

    private static int firstTextPixel(sinusgradtitle applet) {
        int[] text = (int[]) AppletHost.get(applet, "sourcePixels");
        for (int i = 0; i < text.length; i++) {
            if (text[i] == -1) {
                return i;
            }
        }
        throw new AssertionError("no text pixel");
    }

    /** The pixel that paint last composed at x, y. */
    private static int shown(sinusgradtitle applet, int x, int y) {
        return ((BufferedImage) AppletHost.get(applet, "bufferImage")).getRGB(x, y);
    }

    @Test
    public void startAnimatesUntilStop() throws Exception {
        sinusgradtitle applet = registered(host("missing.png"), 200, 60);
        int[] pixels = (int[]) AppletHost.get(applet, "pixelBuffer");
        int textPixel = firstTextPixel(applet);
        int[] background = pixels.clone();

        applet.start();
        Thread worker = (Thread) AppletHost.get(applet, "animThread");
        applet.start();
        assertSame(worker, AppletHost.get(applet, "animThread"));

        AppletHost.await("a first frame", () -> !Arrays.equals(background, pixels));
        int[] frame = pixels.clone();
        AppletHost.await("the wave to move", () -> !Arrays.equals(frame, pixels));
        // init drew the text in white into the buffer that paint composes each frame in.
        AppletHost.await("a repaint", () -> shown(applet, textPixel % 200, textPixel / 200) != -1);

        applet.stop();
        worker.join(2000);
        assertFalse("worker still runs", worker.isAlive());
    }

    @Test
    public void backgroundImageIsScaledAroundTheText() throws Exception {
        AppletHost host = host("bg.png");
        host.params.put("speed", "0");
        BufferedImage picture = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 40; y++) {
                picture.setRGB(x, y, x << 16 | y << 8 | 0x80);
            }
        }
        ImageIO.write(picture, "png", host.codeBase.resolve("bg.png").toFile());
        sinusgradtitle applet = registered(host, 200, 80);
        int[] pixels = (int[]) AppletHost.get(applet, "pixelBuffer");
        int[] text = (int[]) AppletHost.get(applet, "sourcePixels");
        int textPixel = firstTextPixel(applet);

        applet.start();
        try {
            // Nearest neighbour: 100 wide to 200 maps x=51 to column 25, 40 high to 80 maps y=3 to row 1.
            AppletHost.await("the picture", () -> shown(applet, 51, 3) == picture.getRGB(25, 1)
                    && shown(applet, 199, 79) == picture.getRGB(99, 39)
                    && shown(applet, textPixel % 200, textPixel / 200) == pixels[textPixel]);
        } finally {
            applet.stop();
        }
        for (int i = 0; i < pixels.length; i++) {
            if (text[i] != -1) {
                assertEquals("pixel " + i, 0, pixels[i]);
            }
        }
    }
}
