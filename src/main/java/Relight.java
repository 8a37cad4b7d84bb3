import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Vector;

import org.ini4j.Ini;
import org.ini4j.Profile;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

/**
 * Relight computes the normals by solving the linear system
 * and renders them to see what they look like.
 */
public class Relight extends PApplet {

    private static String fileSeparator = System.getProperty("file.separator");

    private PImage mask;
    private int minX, maxX, minY, maxY; // bounding box of the unmasked area
    private DenseMatrix albedo;
    private DenseMatrix normals;
    private boolean flatShading = false;
    
    /**
     * first time execution loads the first subject
     *
     */
    public void setup() {
        size(500, 300);
        loadSubject(0);
    }

    /**
     * user hit key; toggle flat shading or load subject data
     */
    public void keyPressed() {
        if (' ' == key) {
            flatShading = !flatShading;
        } else {
            // Key '1' selects index 0, '2' index 1 and so on. Other keys give negative or larger
            // indices, which loadSubject expects to end in IndexOutOfBoundsException.
            loadSubject(key - '1');
        }
    }

    /**
     * Load a subject and create light vectors
     */
    private void loadSubject(int subjectIndex) {
        Ini ini = new Ini();
        
        try {
            BufferedReader reader;
            if ((reader = createReader("photometricStereo.ini")) == null) {
                throw new FileNotFoundException("user specified file");
            }
            ini.load(reader);

            Profile.Section subjects = ini.get("Subjects");
            String subjectPath = subjects.get("path", subjectIndex);
            
            // The Chrome section's output is read as the light direction file for every subject.
            String outputPath = ini.get("Chrome").get("output");

            showMessage("LOADING...");
            processSubject(subjectPath, outputPath);
        } catch (FileNotFoundException e) {
            println("You must have the file '" + e.getMessage() + "' present.");
        } catch (IOException e) {
            println("Failure reading ini file: " + e.getMessage());
            exit(); // this is a bad problem and we are doomed to fail
        } catch (IndexOutOfBoundsException e) { // no subject at that index
            showMessage("No such image set!");
        }
    }

    /**
     * Process given subject to display surface normals
     */
    private void processSubject(String subjectPath, String lightPath) {
        // Files are numbered from 0 with no gap, e.g. subject "cat" gives "cat/cat.0.png",
        // "cat/cat.1.png". Image i pairs with light row i, so the light file needs at least as
        // many rows as images are found.
        PImage images[] = loadImages(subjectPath, subjectPath + ".%d.png");
        DenseMatrix L = loadLightDirections(lightPath);
        if (L.numRows() < images.length) {
            println("'" + lightPath + "' needs a light direction for each of the " + images.length + " images.");
            return;
        }
        mask = loadImage(subjectPath + fileSeparator + subjectPath + ".mask.png");
        
        int c = 0; // holds count of unmasked areas in the subimage
        
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        
        for (int y = 0; y < mask.height; y++) {
            for (int x = 0; x < mask.width; x++) {
                // Only pure black in the mask counts as masked; any other value keeps the pixel.
                if (this.pixelIntensity(mask.get(x, y)) <= 0) {
                    continue; // masked area, don't investigate it
                }
                
                // if we are here, we have an unmasked pixel to add to the sum
                minX = min(x, minX);
                maxX = max(x, maxX);
                minY = min(y, minY);
                maxY = max(y, maxY);
                c++; // increment count of unmasked pixels
            }
        }
        
        // Bounds are inclusive, e.g. minX 10 and maxX 19 give a width of 10.
        int mW = (maxX - minX) + 1; // one more than the difference between
        int mH = (maxY - minY) + 1; // max and min, so we slice the cake correctly
                
        // to store things later, we will need to store the normals and albedo
        normals = new DenseMatrix(c, 3);
        albedo = new DenseMatrix(c, 3);
                
        // c will now be the pixel counter for the albedo and normal arrays
        c = 0;
        for (int y = 0; y <= mH; y++) {
            for (int x = 0; x <= mW; x++) {
                int sx = x + minX;
                int sy = y + minY;
                
                if (this.pixelIntensity(mask.get(sx, sy)) <= 0) {
                    continue; // masked area, don't investigate it
                }
                
                DenseVector N = solveNormal(images, L, sx, sy);
                DenseVector Ajr = solveAlbedo(images, L, sx, sy, N);
                
                // store the normal vectors and albedo components for later use
                for (int q = 0; q < 3; q++) {
                    normals.set(c, q, N.get(q));
                    albedo.set(c, q, Ajr.get(q));
                }
                
                c++;  // increment counter for next time
            }
        }
    }

    /**
     * Main draw loop renders the least squares, lighted subject
     */
    public void draw() {
        // choose a light vector based on mouse position
        background(0);
        if (mask == null) {
            return; // no subject loaded, e.g. the ini file is missing
        }
        // The mouse spans -π/2 to π/2 on each axis. In the centre, lx = ly = 0 and the light is
        // (0, 0, 1), head-on.
        float lx = map(mouseX, 0, width, -HALF_PI, HALF_PI);
        float ly = map(mouseY, 0, height, -HALF_PI, HALF_PI);
        DenseVector L = new DenseVector(new double[] { 
                sin(lx) * cos(ly), 
                cos(lx) * sin(ly), 
                cos(lx) * cos(ly),
        });
        
        // now normalize it
        L.scale(1.0 / L.norm(Vector.Norm.Two));
  
        // Index into the stored normals and albedo. It restarts every frame and must follow the
        // same row-major order and mask test that processSubject used when filling them.
        int c = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (this.pixelIntensity(mask.get(x, y)) <= 0) {
                    continue; // in the mask, so can't be any nums so don't bother
                }
                
                // we have a pixel to display
                // decompose albedo array value (a colour)
                DenseVector N = new DenseVector(3);
                DenseVector Ajr = new DenseVector(3);
                for (int q = 0; q < 3; q++) {
                    N.set(q, normals.get(c, q));
                    Ajr.set(q, albedo.get(c, q));
                }
                
                if (flatShading) {
                    Ajr = new DenseVector(new double[] { 1.0, 1.0, 1.0 });
                }
                
                // The index advances before the NaN test, so a skipped pixel still uses up its
                // slot and the following pixels stay aligned with what processSubject stored.
                c++;
                
                boolean abort = false;
                for (int i = 0; i < N.size(); i++) {
                    if (Double.isNaN(N.get(i))) {
                        abort = true;
                        break;
                    }
                }
                
                if (abort) {
                    continue;
                }
           
                // we have a pixel value to display
                int col;
                double dot = N.dot(L);
                if (dot > 0) {
                    // With flat shading the albedo is 1, so brightness is just dot·255, e.g. dot
                    // 0.5 gives 128 after rounding.
                    Ajr.scale(dot * 255); // scale by the dot with the light vector and by 255
                    // so colour shows up on screen
                    col = color(Math.round(Ajr.get(0)), Math.round(Ajr.get(1)), Math.round(Ajr.get(2)));
                } else {
                    col = color(0); // light is on the wrong side of the face, completely dark
                }
                
                // this line is too long but it is okay
                set(x - minX + (width - (maxX - minX)) / 2, y - minY + (height - (maxY - minY)) / 2, col);
            }
        }
    }

    private DenseVector solveNormal(PImage[] images, DenseMatrix L, int x, int y) {
        DenseVector N = new DenseVector(3);
        DenseVector V = new DenseVector(images.length);
        DenseMatrix M = new DenseMatrix(images.length, 3);
        
        // matrix method for solving normals. we need a linear system, really
        for (int i = 0; i < images.length; i++) {
            float intensity = pixelIntensity(images[i].get(x, y));
            V.set(i, intensity * intensity); // square it as per algorithm
            for (int j2 = 0; j2 < 3; j2++) {
                M.set(i, j2, intensity * L.get(i, j2)); // scale each of the values in L by the intensity
            }
        }
            
        // solve in-place straight to N
        M.solve(V, N);
        N.scale(1.0 / N.norm(Vector.Norm.Two)); // done to normalize by L2
        
        return N;
    }
    
    private DenseVector solveAlbedo(PImage[] images, DenseMatrix L, int x, int y, DenseVector N) {
        DenseVector Ajr = new DenseVector(3);
        DenseVector D = new DenseVector(3 * images.length);
        DenseMatrix W = new DenseMatrix(3 * images.length, 3);
        
        // solve best-fit albedo
        for (int i = 0; i < images.length; i++) {
            int col = images[i].get(x, y);
            // Each image gives three rows, one per colour channel. The row for a channel ch is
            // dot·a = ch multiplied by ch, and W only has that channel's column set.
            D.set(i * 3, pow(red(col) / 255.0f, 2));
            D.set(i * 3 + 1, pow(green(col) / 255.0f, 2));
            D.set(i * 3 + 2, pow(blue(col) / 255.0f, 2));
            
            DenseVector li = new DenseVector(new double[] { L.get(i, 0), L.get(i, 1), L.get(i, 2) });
            double dot = N.dot(li);
            W.set(i * 3 + 0, 0, dot * red(col) / 255);
            W.set(i * 3 + 1, 1, dot * green(col) / 255);
            W.set(i * 3 + 2, 2, dot * blue(col) / 255);
        }

        // solve in-place straight to Ajr, the albedo for component j and pixel r
        W.solve(D, Ajr);
        
        return Ajr;
    }

    /**
     * Calculate overall brightness of a pixel.
     * @param c a colour value from a pixel
     * @return floating point brightness value
     */
    private float pixelIntensity(int c) {
        // 765 is 3·255, so white gives 1.0 and black gives 0.
        return ((red(c) + green(c) + blue(c)) / 765.0f);
    }

    /**
     * Show a full-screen message.
     * @param m the message to show
     */
    private void showMessage(String m) {
        PFont f = loadFont("Ziggurat-HTF-Black-32.vlw");
        textFont(f, 32);

        background(0);
        fill(200);
        text(m, 10, height - 10);
        getGraphics().drawImage(g.image, 0, 0, null);

        // Holds the message on screen for at least one second before work continues.
        delay(1000); // display for one second at least
    }

    /**
     * Look in the given path with the given file name pattern for PNG
     * files to load.
     * @param folderName the folder holding the images
     * @param namePattern the file name pattern with an integer placeholder
     * @return an array of all the images found in the specified path
     */
    private PImage[] loadImages(String folderName, String namePattern) {
        println("Loading all images like '" + folderName + fileSeparator + namePattern + "'");

        int i = 0;
        ArrayList<PImage> images = new ArrayList<PImage>();
        String prevName = "";

        // Loading stops at 50 images; reaching the cap returns null.
        for (i = 0; i < 50; i++) { // MAX_IMAGES of 50 just in case we have a bug
            String fileName = String.format(namePattern, i).toString();

            // A pattern without a placeholder formats to the same name each time, which is caught
            // on the second pass.
            if (fileName.equals(prevName)) {
                println("Your pattern is bad! It must contain %1$d or some other integer placeholder!");
                return null;
            } else {
                prevName = fileName;
            }
            
            // This load WILL fail if the image doesn't exist. It's okay, assuming you followed the instructions.
            PImage image = loadImage(folderName + fileSeparator + fileName);

            // The first missing number ends loading, e.g. files 0, 1 and 2 present with 3 missing
            // gives three images.
            if (image == null) {
                println("Loaded " + i + " images.");
                return images.toArray(new PImage[] {});
            } else {
                images.add(image);
            }
        }
        
        println("Do you really have so many images? Change MAX_IMAGES to a higher value if you do, or fix your bug.");
        return null;
    }

    /**
     * Loads the list of incident light vectors and returns them in a matrix
     * @param fileName the file listing one light direction per line
     * @return A matrix storing the light direction vectors
     */
    private DenseMatrix loadLightDirections(String fileName) {
        String lines[] = splitTokens(join(trim(loadStrings(fileName)), "\n"), "\n"); // blank lines dropped
        // one light direction per row
        DenseMatrix lights = new DenseMatrix(lines.length, 3);

        for (int i = 0; i < lines.length; i++) {
            // Coordinates may be separated by tabs, commas or spaces. Every line that is not
            // blank must hold at least three numbers.
            String coords[] = splitTokens(lines[i], "\t, ");
            lights.set(i, 0, parseFloat(coords[0]));
            lights.set(i, 1, parseFloat(coords[1]));
            lights.set(i, 2, parseFloat(coords[2]));
        }

        return lights;
    }

    public static void main(String[] args) {
        PApplet.main(new String[] {
                "--bgcolor=#DFDFDF", "Relight",
        });
    }

}
