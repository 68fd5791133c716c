import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class VacFileTest {

    /** Scrambles a settings file with seed 15 by inverting the applet's own decrypt byte by byte. */
    private static byte[] scramble(String plain) {
        sinusgradtitle cipher = new sinusgradtitle();
        cipher.initCipher(15);
        byte[] scrambled = new byte[plain.length()];
        int state = 15;
        for (int i = 0; i < scrambled.length; i++) {
            for (int v = 0; v < 256; v++) {
                cipher.setSeed(state);
                if (cipher.decrypt(String.valueOf((char) v)).charAt(0) == plain.charAt(i)) {
                    scrambled[i] = (byte) v;
                    break;
                }
            }
            cipher.setSeed(state);
            state = cipher.nextRandom();
        }
        return scrambled;
    }

    private static AppletHost hostWithFile(String plain, String... params) throws Exception {
        AppletHost host = new AppletHost(params);
        host.params.put("vacfile", "title.vac");
        Files.write(host.codeBase.resolve("title.vac"), scramble(plain));
        return host;
    }

    @Test
    public void settingsComeFromTheScrambledFile() throws Exception {
        AppletHost host = hostWithFile("text=From the file\r\nimage=a=b.png\r\nno separator\r\n"
                + "speed=3\r\nspeed=7\r\nfont=Dialog\r\n", "font", "Serif");
        sinusgradtitle applet = host.join(new sinusgradtitle(), 300, 60);
        AppletHost.initInBackground(applet);
        host.awaitStatus("ERROR! The demicron parameter must be specified!");
        assertEquals("From the file", applet.getSetting("text"));
        assertEquals("a=b.png", applet.getSetting("image"));
        assertEquals("7", applet.getSetting("speed"));
        assertEquals("Serif", applet.getSetting("font"));
        assertNull(applet.getSetting("no separator"));
    }

    @Test
    public void missingOrEmptyFileStopsInit() throws Exception {
        AppletHost missing = new AppletHost("vacfile", "absent.vac");
        AppletHost.initInBackground(missing.join(new sinusgradtitle(), 300, 60));
        missing.awaitStatus("ERROR! VAC file not found in server!");

        AppletHost empty = hostWithFile("no separator\r\n\r\n");
        AppletHost.initInBackground(empty.join(new sinusgradtitle(), 300, 60));
        empty.awaitStatus("ERROR! VAC contains no parameters. May be corrupted.");
    }
}
