import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Drives a real Relight as main does, on the sample subject in data/ (a sphere of albedo
 * 0.8, 0.5, 0.3), and reads its pixels back once each frame.
 */
public class RelightTest {

    private static final int CX = 250, CY = 150; // the window centre, where the sphere's centre is drawn

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(30); // a sketch that stopped drawing fails, not hangs

    private Relight sketch;
    private PImage shot;
    private int frames;

    /** Registered with the sketch: keeps what the previous frame left on screen. */
    public synchronized void pre() {
        shot = sketch.get();
        frames++;
        notifyAll();
    }

    private void start(String sketchPath) {
        sketch = new Relight();
        PApplet.runSketch(new String[] { "--sketch-path=" + sketchPath, "Relight" }, sketch);
        sketch.registerMethod("pre", this);
    }

    @After
    public void stop() {
        sketch.dispose(); // ends the animation thread without System.exit
        sketch.frame.dispose();
    }

    /** @return a pixel as drawn once the events given so far have been handled and drawn */
    private synchronized int pixel(int x, int y) throws InterruptedException {
        int until = frames + 4;
        while (frames < until) {
            wait();
        }
        return shot.get(x, y);
    }

    private void mouse(int x, int y) {
        sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, x, y, PConstants.LEFT, 0));
    }

    private void key(char key) {
        sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, 0));
    }

    private void assertColour(float r, float g, float b, int col) {
        assertEquals(r, sketch.red(col), 3);
        assertEquals(g, sketch.green(col), 3);
        assertEquals(b, sketch.blue(col), 3);
    }

    @Test
    public void startSolvesAndDrawsTheFirstSubjectCentred() throws Exception {
        start(System.getProperty("user.dir"));
        mouse(CX, CY); // head-on light

        assertColour(204, 128, 77, pixel(CX, CY)); // the albedo, as the normal faces the light
        assertEquals(0, sketch.brightness(pixel(CX - 45, CY - 45)), 0); // masked corner
    }

    @Test
    public void lightFollowsTheMouse() throws Exception {
        start(System.getProperty("user.dir"));

        mouse(0, CY);
        assertTrue(sketch.brightness(pixel(CX - 30, CY)) > sketch.brightness(pixel(CX + 30, CY)) + 50);
        mouse(sketch.width - 1, CY);
        assertTrue(sketch.brightness(pixel(CX + 30, CY)) > sketch.brightness(pixel(CX - 30, CY)) + 50);
    }

    @Test
    public void spaceTogglesFlatShading() throws Exception {
        start(System.getProperty("user.dir"));
        mouse(CX, CY);
        int coloured = pixel(CX, CY);

        key(' ');
        assertColour(255, 255, 255, pixel(CX, CY)); // white surface, light head-on
        key(' ');
        assertEquals(coloured, pixel(CX, CY));
    }

    @Test
    public void numberKeysSwitchSubject() throws Exception {
        // A second subject, "other": the sample with red and blue swapped, so its albedo is
        // 0.3, 0.5, 0.8. Its sixth image stands after a gap and must not be loaded.
        Path data = folder.newFolder("data").toPath(), sample = new File("data").toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Files.copy(from, data.resolve(sample.relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.createDirectory(data.resolve("other"));
        for (String name : new String[] { "0", "1", "2", "3", "4", "mask" }) {
            BufferedImage image = ImageIO.read(data.resolve("sphere/sphere." + name + ".png").toFile());
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    image.setRGB(x, y, (rgb & 0xff00) | (rgb >> 16 & 0xff) | (rgb & 0xff) << 16);
                }
            }
            ImageIO.write(image, "png", data.resolve("other/other." + name + ".png").toFile());
        }
        Files.copy(data.resolve("other/other.0.png"), data.resolve("other/other.6.png"));
        // the same light rows, with each separator the file may use
        Files.writeString(data.resolve("lights.txt"), Files.readString(data.resolve("lights.txt")).replaceAll("\t(\\S+)\t", ", $1 "));
        Files.writeString(data.resolve("photometricStereo.ini"), "[Subjects]\npath = sphere\npath = other\n[Chrome]\noutput = lights.txt\n");

        start(folder.getRoot().getPath());
        mouse(CX, CY);
        int first = pixel(CX, CY);

        key('9'); // no such subject: the message is on the window during the hold, then the first subject stays
        Thread.sleep(500);
        Point window = sketch.getLocationOnScreen();
        assertEquals(0, new Robot().getPixelColor(window.x + CX, window.y + CY).getRGB() & 0xffffff);
        assertEquals(first, pixel(CX, CY));

        key('2');
        assertNotEquals(first, pixel(CX, CY));
        assertColour(77, 128, 204, pixel(CX, CY));
    }
}
