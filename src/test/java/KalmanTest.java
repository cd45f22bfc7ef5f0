/*
 * Tests a Kalman panel by reading its private fields through reflection. Each test builds a fresh
 * instance, waits for its background thread to store enough steps, then checks the prediction
 * against the measurement, how the slider maps to process noise, or the pixels it paints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;

public class KalmanTest
{
    /**
     * The name must match a declared field exactly, or NoSuchFieldException fails the test.
     */
    private static Object field(Kalman k, String name) throws Exception
    {
        Field f = Kalman.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(k);
    }

    // Polls until the filter thread has stored n steps, for 20 s at most.
    private static void awaitSteps(Kalman k, int n) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        // The count is read again on every poll because another thread advances it.
        while ((Integer)field(k, "_yln") < n)
        {
            // Once the 20000 ms deadline passes, the test fails with this message instead of
            // hanging.
            assertTrue("filter stored too few steps", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void filterTracksTheMeasurement() throws Exception
    {
        Kalman k = new Kalman();
        awaitSteps(k, 300);
        float[] meas = (float[])field(k, "_ymeas");
        float[] pred = (float[])field(k, "_ypred");
        double sum = 0;
        // Only the first 300 entries are compared, the ones awaitSteps guarantees are stored.
        for (int i = 0; i < 300; i++)
            sum += (meas[i] - pred[i]) * (meas[i] - pred[i]);
        // For example, a constant gap of 0.2 at every step gives an RMS of 0.2, which passes.
        double rms = Math.sqrt(sum / 300);
        assertTrue("RMS gap " + rms, rms < 0.3);
    }

    @Test
    public void sliderSetsProcessNoise() throws Exception
    {
        Kalman k = new Kalman();
        Kalman.KalmanNoiseSlider ks = new Kalman.KalmanNoiseSlider();
        ks.addChangeListener(k);
        // The minimum maps to the largest noise, 1e-1, and the maximum to the smallest, 1e-5.
        ks.setValue(ks.getMinimum());
        assertEquals(1e-1, (Double)field(k, "_stdx"), 1e-8);
        ks.setValue(ks.getMaximum());
        assertEquals(1e-5, (Double)field(k, "_stdx"), 1e-12);
    }

    @Test
    public void plotIsDrawnToThePanelSize() throws Exception
    {
        Kalman k = new Kalman();
        k.setSize(800, 300);
        EventQueue.invokeAndWait(() -> {}); // the resize event is handled first
        awaitSteps(k, 200);
        // The image is twice the panel height, so maxY < 300 shows that nothing was drawn below
        // the panel.
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        k.paintComponent(g);
        g.dispose();
        int red = 0, blue = 0, minY = 600, maxY = 0, maxX = 0;
        for (int y = 0; y < 600; y++)
            for (int x = 0; x < 800; x++)
            {
                int rgb = img.getRGB(x, y) & 0xffffff;
                // Only exact red or blue pixels count; every other colour is skipped.
                if (rgb != 0xff0000 && rgb != 0x0000ff) continue;
                if (rgb == 0xff0000) red++; else blue++;
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                maxX = Math.max(maxX, x);
            }
        assertTrue("red " + red + ", blue " + blue, red > 0 && blue > 0);
        assertTrue("traces span y " + minY + ".." + maxY, minY < 110 && maxY > 190 && maxY < 300);
        assertTrue("traces reach x " + maxX, maxX > 100);
    }
}
