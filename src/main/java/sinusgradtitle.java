/*
 * Animates a text title in an applet by filling the text's pixels from a color gradient whose rows
 * shift along a sum of three sine waves. init first loads settings, then renders the text once in
 * white on black and grabs those pixels into an int mask. It also builds a 65-entry palette
 * running from one color to another. Settings come either from PARAM tags or from a scrambled
 * settings file, which is unscrambled with a seeded table shuffle and a 16-bit linear congruential
 * generator. A worker thread recomputes the wave pixels each frame and repaints, but only after
 * parameter loading has set the registration flag.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// This class draws a text whose pixels are filled with a gradient that
// moves along a sinusoidal wave

public class sinusgradtitle extends Applet implements Runnable {

    private Dimension appletSize;
    private Thread animThread;

    private Image bufferImage, waveImage;
    private Image sourceImage;
    private Graphics screenGraphics, bufferGraphics;

    /**
     * Output ARGB pixels behind the wave image; text pixels are overwritten every frame, and all
     * others keep the value they had after init.
     */
    private int pixelBuffer[];
    /**
     * ARGB pixels of the rendered text, where -1 (opaque white) marks a pixel covered by the text.
     */
    private int sourcePixels[];
    private Color backgroundColor;

    private String text;
    private int fontSize;

    private int speed, phase, amplitude, sleepTime;
    /**
     * Animation angle in radians, advanced by speed degrees each frame and reset to zero once it
     * reaches 4π.
     */
    private double angle, offsetX, offsetY;
    private int backgroundRgb, gradientStart, gradientEnd;

    private Font font;
    private boolean imageLoaded;

    private long frameStart;

    /**
     * Palette indexed 0..64, where entry 0 is the start color and entry 64 is the end color, both
     * made opaque.
     */
    private int gradientPalette[];

    /**
     * 16-bit generator state shared by initCipher and decrypt; decrypt continues the sequence from
     * wherever the state was last set.
     */
    private int randomState;
    private int fwd[];
    /**
     * Permutation of 0..255 built by random swaps; reverseMap holds its inverse.
     */
    private int permutation[];

    private Hashtable reverseMap;
    private Hashtable parameters;
    private Vector lines;
    private Vector chars;

    private boolean registered = false;

    // Initialize the applet and read in the parameters
    public void init() {
        super.init();
        setLayout(null);
        addNotify();
        appletSize = size();
        resize(appletSize.width, appletSize.height);
        // readParameters must run first because it sets the font, text, colors and sizes used
        // below; on a bad setup it never returns.
        readParameters();

        sourceImage = getImage(getCodeBase(), getSetting("image"));
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(sourceImage, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {}
        // A failed or missing image leaves imageLoaded false, so the buffer is filled with the
        // background color instead.
        imageLoaded = !tracker.isErrorAny();

        // Initialize or read image data. If no image to read, initialize
        // pixel buffer data with the background color
        pixelBuffer = new int[appletSize.width * appletSize.height];
        if (!imageLoaded) {
            for (int i = 0; i < appletSize.width * appletSize.height; i++) {
                // Subtracting 0x1000000 from a 24-bit RGB value sets the alpha byte to 0xff, e.g.
                // 0x336699 becomes 0xff336699, an opaque pixel.
                pixelBuffer[i] = backgroundRgb - 0x1000000;
            }
        } else {
            sourceImage = scaleImage(sourceImage, appletSize.width, appletSize.height);
        }
        bufferImage = createImage(appletSize.width, appletSize.height);
        waveImage = createImage(appletSize.width, appletSize.height);

        screenGraphics = getGraphics();
        bufferGraphics = bufferImage.getGraphics();

        // Now draw the text in white on a black buffer image and store
        // contents of buffer image in an integer array

        sourcePixels = new int[appletSize.width * appletSize.height];
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(Color.black);
        bufferGraphics.fillRect(0, 0, appletSize.width, appletSize.height);
        bufferGraphics.setColor(Color.white);
        FontMetrics fontMetrics = bufferGraphics.getFontMetrics(font);
        // Centers the text horizontally and puts the baseline a third of the font size below the
        // middle: width 300, text width 120, height 60 and size 24 give x=90, y=38.
        bufferGraphics.drawString(text, appletSize.width / 2 - fontMetrics.stringWidth(text) / 2, appletSize.height / 2 + fontSize / 3);

        // Calculate the color palette. This is composed of a single linear
        // gradient pattern starting with gradientStart, and ending with
        // gradientEnd.

        gradientPalette = new int[65];
        // Per-step channel decrease across 64 steps; start red 0xff and end red 0x00 give r≈3.98,
        // so entry 32 has red 255-127=128.
        double r = (((gradientStart & 0xff0000) - (gradientEnd & 0xff0000)) >> 16) / 64.0;
        double g = (((gradientStart & 0xff00) - (gradientEnd & 0xff00)) >> 8) / 64.0;
        double b = ((gradientStart & 0x0000ff) - (gradientEnd & 0x0000ff)) / 64.0;

        gradientPalette[0] = gradientStart - 0x1000000;
        for (int c = 1; c < 65; c++) {
            // Dividing by 64.0 and multiplying by 64 is exact, so entry 64 reproduces gradientEnd
            // exactly; the final subtraction makes each entry opaque.
            gradientPalette[c] = ((((gradientStart & 0xff0000) >> 16) - (int)(r * c)) << 16) 
                                 + ((((gradientStart & 0xff00) >> 8) - (int)(g * c)) << 8) 
                                 + (gradientStart & 0x0000ff) - (int)(b * c) - 0x1000000;
        }
        // Now put contents of buffer image into an int array. This is
        // used in order to check which pixels are covered by the text

        PixelGrabber pixelGrabber = new PixelGrabber(bufferImage, 0, 0, appletSize.width, appletSize.height, sourcePixels, 0, appletSize.width);

        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
        }
    }

    public int nextRandom() {
        // Linear congruential step modulo 65536; state 3 gives 16, then 81, and results always lie
        // in 0..65535.
        randomState = (randomState * 5 + 1) & 0xffff;
        return randomState;
    }

    public void setSeed(int seed) {
        this.randomState = seed;
    }

    public void initCipher(int seed) {
        fwd = new int[256];
        permutation = new int[256];
        for (int i = 0; i < 256; i++) {
            fwd[i] = i;
            permutation[i] = i;
        }
        // Math.abs keeps the starting state non-negative, so every later state stays within
        // 0..65535.
        setSeed(Math.abs(seed));
        for (int i = 0; i < 500; i++) {
            // Maps a state of 0..65535 onto 1..256, where 256 appears only for state 65535; the
            // checks below fold 256 to 0, so both indices stay within 0..255.
            int x1 = (255 * nextRandom()) / 0xffff + 1;
            int x2 = (255 * nextRandom()) / 0xffff + 1;
            // Redraws until the two indices differ, so every one of the 500 iterations really
            // swaps two entries.
            while (x2 == x1) {
                x2 = (255 * nextRandom()) / 0xffff + 1;
            }
            if (x1 > 255) {
                x1 = 0;
            }
            if (x2 > 255) {
                x2 = 0;
            }
            int a = permutation[x1];
            int b = permutation[x2];
            permutation[x1] = b;
            permutation[x2] = a;
        }
        // Maps each permuted value back to its position, which lets decrypt invert the permutation
        // with a single lookup per byte.
        reverseMap = new Hashtable(0x102);
        for (int i = 0; i < 256; i++) {
            reverseMap.put(new Integer(permutation[i]), new Integer(i));
        }
    }

    public String decrypt(String scrambled) {
        int length = scrambled.length();
        byte scrambledBytes[] = new byte[length];
        byte plainBytes[] = new byte[length];
        // This getBytes form keeps only the low byte of each char, which undoes the sign extension
        // applied when loadVacFile built the string.
        scrambled.getBytes(0, length, scrambledBytes, 0);
        for (int i = 0; i < length; i++) {
            int v;
            // Converts the signed byte to 0..255; reverseMap covers all 256 values, so the lookup
            // below never returns null.
            if (scrambledBytes[i] < 0) {
                v = scrambledBytes[i] + 256;
            } else {
                v = scrambledBytes[i];
            }
            int x = ((Integer)reverseMap.get(new Integer(v))).intValue();
            // Adds a generated offset of 0..10 and wraps modulo 256, e.g. x=250 with r=9 gives 3;
            // each char consumes one generator step, so the starting state must match the one used
            // to produce the file.
            int r = (10 * nextRandom()) / 0xffff;
            x += r;
            if (x > 255) {
                x -= 256;
            }
            plainBytes[i] = (byte)(x);
        }
        return new String(plainBytes, 0);
    }

    public synchronized void loadVacFile(int seed) {

        // if VACFILE parameter is set, then use it to get parameters. 
        // Otherwise, we get all parameters from the <PARAM> settings
        // of the applet itself.

        String vacFile = getParameter("vacfile");
        if (vacFile != null) {
            String data = "";
            showStatus("Reading Vac File...");
            try {
                URL url = new URL(getCodeBase(), vacFile);
                BufferedInputStream in = new BufferedInputStream(url.openStream(), 16 * 1024);
                byte b[] = new byte[1];
                int c = 0;
                Vector chars = new Vector();
                while (c != -1) {
                    c = in.read();
                    // Bytes of 128 and above become chars 0xff80–0xffff through sign extension;
                    // decrypt later recovers the original byte from the low 8 bits.
                    b[0] = (byte)(0xff & c);
                    if (c != -1) {
                        chars.addElement(new Character((char)b[0]));
                    }
                }
                for (int i = 0; i < chars.size(); i++) {
                    data = data + chars.elementAt(i);
                }
                in.close();
            } catch (Exception e) {
                // showErrorForever never returns, so parsing is never reached after a read
                // failure.
                showErrorForever("ERROR! VAC file not found in server!");
                data = null;
            }
            showStatus("");

            // Initialize decryption
            if (data != null) {
                initCipher(seed);
                // initCipher consumed over a thousand generator steps, so the state is reset to
                // the seed before decrypt starts its own sequence.
                randomState = seed;

                // Here, the VAC file is read line by line
                data = decrypt(data);
                parameters = new Hashtable();
                String key = "";
                String val = "";
                String line = "";

                // Splitting on CR and LF skips blank lines. Each line splits at its first '=', so
                // values may themselves contain '='. Lines without '=' are ignored, and a later
                // duplicate key overwrites an earlier one.
                StringTokenizer tokens = new StringTokenizer(data, "\r\n");
                while (tokens.hasMoreTokens()) {
                    line = tokens.nextToken();
                    int marker = line.indexOf("=", 0);
                    if (marker != -1) {
                        key = line.substring(0, marker);
                        val = line.substring(marker + 1);
                    } else {
                        key = null;
                        val = null;
                    }
                    if (key != null && val != null) {
                        parameters.put(key, val);
                    }
                }
                // Make sure that parameters have actually been found.
                // If not, the file may be corrupted
                if (parameters.isEmpty()) {
                    showErrorForever("ERROR! VAC contains no parameters. May be corrupted.");
                }
            }
        } else {   // VACFILE not set
            parameters = new Hashtable();
        }
        // Runs whether or not a file was used, so the registration check always happens during
        // init.
        verifyDemicron();
    }

    public String getSetting(String code) {
        // A PARAM tag takes precedence over a file entry; the method returns null when neither
        // defines the name.
        String s = getParameter(code);
        if (s != null) {
            return s;
        }
        return (String)parameters.get(code);
    }

    public void showErrorForever(String msg) {
        registered = false;
        // Blocks the calling thread forever, reposting the status message every 200 ms; when
        // reached from init, the applet never finishes initializing.
        while (true) {
            showStatus(msg);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {}
        }
    }

    public void verifyDemicron() { // Verify registration of DEMICRON parameter 
        // Sets registered only when the demicron PARAM tag equals a fixed text, ignoring case; a
        // missing or different value blocks forever.
        if (getParameter("demicron") != null) {
            String msg = "Developed by Example Studio - http://www.studio.example";
            if (getParameter("demicron").equalsIgnoreCase(msg)) {
                registered = true;
            } else {
                showErrorForever("ERROR! The demicron parameter is incorrect!");
            }
        } else {
            showErrorForever("ERROR! The demicron parameter must be specified!");
        }
    }

    // Function given a parameter name will return its setting as an
    // integer. Used for reading in parameters.
    public int getIntSetting(String strParam, int parseBase) {
        try {
            // A missing setting makes parseInt throw NumberFormatException, so absent or malformed
            // values become 0; in base 16, "ff8000" gives 0xff8000.
            return Integer.parseInt(getSetting(strParam), parseBase);
        } catch (NumberFormatException e) {
           return 0;
        }
    }

    // Function to read in and define the parameters
    public void readParameters() {

        // Seed 15 must match the seed the settings file was scrambled with, and loading must
        // finish before any getSetting call below reads from the parameter table.
        loadVacFile(15);
        fontSize = getIntSetting("fontsize", 10);
        speed = getIntSetting("speed", 10);
        phase = getIntSetting("phase", 10);
        amplitude = getIntSetting("amplitude", 10);
        sleepTime = getIntSetting("sleeptime", 10);
        // Only the first letter is tested, so "yes" or "Y" both enable the style; the setting must
        // be present and non-empty.
        boolean italic = (getSetting("italic")).substring(0, 1).equalsIgnoreCase("y");
        boolean bold = (getSetting("bold")).substring(0, 1).equalsIgnoreCase("y");
        // BOLD and ITALIC are separate bit flags, so adding them combines both styles.
        int fontStyle = (bold ? Font.BOLD : 0) + (italic ? Font.ITALIC : 0);
        font = new Font(getSetting("font"), fontStyle, fontSize);
        text = getSetting("text");
        backgroundRgb = getIntSetting("background", 16);
        backgroundColor = new Color(backgroundRgb);
        gradientStart = getIntSetting("graduation1", 16);
        gradientEnd = getIntSetting("graduation2", 16);
    }

    // This is the actual run thread. It calls computeWave() in order to
    // calculate the next frame, then calls update() to paint the results
    // on the screen, and sleeps for the rest of the sleep time.

    public void run() {

        // Without registration the thread exits immediately and nothing is animated.
        if (registered) {
            MediaTracker mediaTracker = new MediaTracker(this);
            computeWave();
            // The image is backed directly by pixelBuffer, so changes to the array reach the
            // screen once the image is flushed and drawn again.
            waveImage = createImage(new MemoryImageSource(appletSize.width, appletSize.height, pixelBuffer, 0, appletSize.width));
            mediaTracker.addImage(waveImage, 0);
            try {
                mediaTracker.waitForID(0);
            } catch (InterruptedException e) {}

            // After having loaded up all necessary data, enter the loop
            while (true) {
                frameStart = System.currentTimeMillis();
                // Flushing before recomputing makes the next draw rebuild the image from the
                // updated pixelBuffer.
                waveImage.flush();
                computeWave();
                try {
                    mediaTracker.waitForID(0);
                } catch (InterruptedException e) {}
                update(screenGraphics);
                // Sleeps only for the time left in the frame budget: sleepTime 50 with a 20 ms
                // frame sleeps 30 ms, and an overrun frame skips the sleep.
                long timeLeft = sleepTime - (System.currentTimeMillis() - frameStart);
                if (timeLeft > 0) {
                    try {
                        Thread.sleep(timeLeft);
                    } catch (InterruptedException e) {}
                }
            }
        }
    }

    // This is the actual algorithm. First, it increments the angle. Then
    // for each x in the picture, it sums three sine terms to get a
    // vertical offset. Every pixel covered by the text gets the gradient
    // color found at its y value plus that offset.

    public void computeWave() {
        double radiansPerDegree = Math.PI / 180;
        angle = angle + speed * radiansPerDegree;
        // The three terms have periods 2π, 4π and π in angle, so 4π is a point where all of them
        // repeat together.
        if (angle >= (4 * Math.PI)) {
            angle = 0;
        }
        for (int x = 0; x < appletSize.width; x++) {
            // v runs from 0 to phase across the width; phase 6 and width 300 give v=3 at x=150.
            double v = (double)phase * x / appletSize.width;
            // The summed offset stays within ±3·amplitude and is the same for every row of a
            // column, which makes the gradient bands ripple horizontally.
            int sineValue = (int)(amplitude * Math.sin(angle + v) + amplitude * Math.sin(angle / 2 + v / 2) + amplitude * Math.sin(angle * 2 + v * 3));
            for (int y = 0; y < appletSize.height; y++) {
                if (sourcePixels[x + y * appletSize.width] == -1) {
                    int paletteIndex = y + sineValue;
                    // Clamps the index to the palette range, so text rows whose shifted position
                    // exceeds 64 take the end color and rows shifted below 0 take the start color.
                    if (paletteIndex > 64) {
                        paletteIndex = 64;
                    } else if (paletteIndex < 0) {
                        paletteIndex = 0;
                    }
                    pixelBuffer[x + y * appletSize.width] = gradientPalette[paletteIndex];
                }
            }
        }
    }

    // This paint routine simply displays the final image on the screen
    public void paint(Graphics g) {
        if (registered) {
            if (imageLoaded) {
                // With a loaded image, pixelBuffer entries outside the text remain 0, which is
                // fully transparent, so this scaled picture shows around the text drawn next.
                bufferGraphics.drawImage(sourceImage, 0, 0, this);
            }
            bufferGraphics.drawImage(waveImage, 0, 0, this);
            // Always draws to the stored screen graphics rather than the passed g, and the buffer
            // is composed first so the screen receives one finished frame.
            screenGraphics.drawImage(bufferImage, 0, 0, this);
        } else {
            screenGraphics.setColor(Color.black);
            screenGraphics.fillRect(0, 0, appletSize.width, appletSize.height);
            screenGraphics.setFont(new Font("TimesRoman", Font.PLAIN, 12));
            screenGraphics.setColor(Color.yellow);
            screenGraphics.drawString("Registration parameters must ", 0, 12);
            screenGraphics.drawString("be specified. Contact Example Studio:", 0, 24);
            screenGraphics.drawString("http://www.studio.example", 0, 36);
        }
    }

    // This function scales an image to the given size by extracting its
    // pixel data into an int array and sampling from it.
    public Image scaleImage(Image image, int destWidth, int destHeight) {

        // The image was already fully loaded through the MediaTracker in init, so its width and
        // height are known here.
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        int srcData[] = new int[w * h];
        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, w, h, srcData, 0, w);

        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {}
        int desData[] = new int[destWidth * destHeight];

        for (int x = 0; x < destWidth; x++) {
            for (int y = 0; y < destHeight; y++) {
                // Nearest-neighbour sampling using integer division; w=100 scaled to a destWidth
                // of 200 maps x=51 to source column 25.
                desData[x + y * destWidth] = srcData[(x * w) / destWidth + ((y * h) / destHeight) * w];
            }
        }
        return createImage(new MemoryImageSource(destWidth, destHeight, desData, 0, destWidth));
    }

    // The update method simply calls paint without clearing the
    // background first
    public void update(Graphics g) {
        paint(g);
    }

    public void start() {
        // A thread is created only when none is running, so repeated start calls never create a
        // second animation loop.
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    public void stop() {
        if (animThread != null && animThread.isAlive()) {
            animThread.stop();
        }
        animThread = null;
    }

    public boolean handleEvent(Event evt) {
        return super.handleEvent(evt);
    }

    public void checkRegistration() {
        String DemicronStr = getSetting("demicron");
        String registrationStr = getSetting("reg");
        // Sets registered only when both settings match fixed strings exactly, comparing
        // case-sensitively; otherwise it clears the flag, and both settings must be present.
        if (DemicronStr.compareTo("www.studio.example") == 0 && registrationStr.compareTo("A00015") == 0) {
            registered = true;
        } else {
            registered = false;
        }
    }
}
