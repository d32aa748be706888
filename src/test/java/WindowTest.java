/*
 * Opens the real sketch once for the whole class, injects beats through registered pre and draw
 * hooks, and waits for a captured frame before any test runs. The tests then check what setup
 * loaded, that the song plays, and how much of the window the shader output covers.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ddf.minim.AudioPlayer;
import processing.core.PApplet;

/** The real sketch in its P3D window: start, and the retro canvas through the filter shader. */
public class WindowTest {
  private static CevianRaspberry sketch;
  private static int[] frame;
  private static final CountDownLatch drawn = new CountDownLatch(1);

  /** Plays the beats: every element alive and a fill effect chosen, then reads a drawn frame back. */
  public static class Beats {
    /**
     * selectedElement stays null until setup allocates it; after that, every lifetime is set to 30
     * and effect 1 is chosen before each frame.
     */
    public void pre() {
      if (sketch.selectedElement == null) return;
      for (int[] layer : sketch.selectedElement) Arrays.fill(layer, 30);
      sketch.effectIdx = 1;
    }

    public void draw() {
      // Captures pixels once, after the first few frames, then releases the waiting start method.
      if (sketch.frameCount < 5 || frame != null) return;
      sketch.loadPixels();
      frame = sketch.pixels.clone();
      drawn.countDown();
    }
  }

  @BeforeClass public static void start() throws Exception {
    assumeFalse("JOGL 2.1.5 has no aarch64 natives, so the P3D window can't open here",
        "aarch64".equals(System.getProperty("os.arch")));
    sketch = new CevianRaspberry();
    Beats beats = new Beats();
    sketch.registerMethod("pre", beats);
    sketch.registerMethod("draw", beats);
    PApplet.runSketch(new String[] {"CevianRaspberry"}, sketch);
    // The latch opens only after a frame is captured; on timeout start fails, and JUnit then runs
    // none of the tests.
    assertTrue("no frame drawn", drawn.await(20, TimeUnit.MINUTES));
  }

  @AfterClass public static void end() {
    if (sketch == null) return;
    sketch.dispose();
    sketch.frame.dispose();
  }

  @Test public void setupLoadsAndFirstDrawStartsTheSong() throws Exception {
    assertNotNull(sketch.shader);
    assertNotNull(sketch.textDisplay);
    assertTrue(sketch.soundActive);
    AudioPlayer player =
        (AudioPlayer) HeadlessSketch.field(CevianRaspberry.SoundAnalyzer.class, "player").get(sketch.sa);
    assertTrue(player.position() > 0);
  }

  @Test public void shaderScalesTheRetroCanvasOverTheWindow() {
    int w = sketch.width, h = sketch.height, lit = 0;
    for (int y = h / 2; y < h; y++) {
      for (int x = w / 2; x < w; x++) {
        // Alpha is masked off, so any non-black pixel counts; more than w*h/8 lit pixels means
        // over half of the bottom-right quarter, which holds w*h/4 pixels.
        if ((frame[y * w + x] & 0xFFFFFF) != 0) lit++;
      }
    }
    assertTrue(lit + " lit pixels in the bottom-right quarter", lit > w * h / 8);
  }
}
