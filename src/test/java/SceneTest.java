/*
 * Tests scene logic without a window: lifetime seeding across layers, colour-set changes driven by
 * a forced boom, smooth colour interpolation, and the mapping from effect id to fill method. Tests
 * that need no renderer use a bare sketch and allocate only the buffers that the method under test
 * reads.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SceneTest {
  @Test public void boomSeedsLayersAndColourChangesReachAllFiveSets() throws Exception {
    HeadlessSketch s = HeadlessSketch.started();
    s.activeElementCount = 600;
    s.selectRandomElements(8, 0);
    for (int layer = 0; layer < 3; layer++) {
      // Each layer's base lifetime is LIFETIME times 3 minus the layer, and a seeded entry may lie
      // up to 3 above that base.
      int base = (int) (s.LIFETIME * (3 - layer));
      for (int life : s.selectedElement[layer]) {
        assertTrue("layer " + layer + " lifetime " + life, life == 0 || life >= base && life < base + 4);
      }
    }
    // With 8 requested seeds the caps halve per layer, 8, 4 then 2, and each of the first three
    // layers must receive at least one.
    assertTrue(seeded(s.selectedElement[0]) > 0 && seeded(s.selectedElement[0]) <= 8);
    assertTrue(seeded(s.selectedElement[1]) > 0 && seeded(s.selectedElement[1]) <= 4);
    assertTrue(seeded(s.selectedElement[2]) > 0 && seeded(s.selectedElement[2]) <= 2);
    assertEquals(0, seeded(s.selectedElement[3]) + seeded(s.selectedElement[4]) + seeded(s.selectedElement[5]));

    // The colour flag is forced on through reflection, and the fixed seed makes the 400 frames of
    // set choices repeatable.
    HeadlessSketch.field(CevianRaspberry.TextDisplay.class, "updateColors").set(s.textDisplay, true);
    s.randomSeed(1);
    Set<String> shown = new HashSet<String>();
    for (int frame = 0; frame < 400; frame++) {
      CevianRaspberry.BandData band = s.sa.getBandData(s.COLOR_CHANGE_BAND);
      // Each frame the colour-change band is forced into a boom before draw runs, so every frame
      // offers a chance to switch set.
      band.boom = true;
      band.boomBounceProtect = 1;
      s.draw();
      shown.add(s.cs.getName());
    }
    assertEquals(5, shown.size());
    s.stop();
  }

  private static int seeded(int[] layer) {
    int n = 0;
    for (int life : layer) if (life > 0) n++;
    return n;
  }

  @Test public void seedingFollowsTheActiveElementCount() {
    CevianRaspberry s = new CevianRaspberry();
    s.colorBuffer = new int[576];
    s.selectedElement = new int[6][576];
    // Above the maximum active count, 40 requested seeds produce none; below the minimum, a
    // request of zero still seeds layer 3.
    s.activeElementCount = s.MAXIMAL_ENABLED_ELEMENTS + 1;
    s.selectRandomElements(40, 0);
    assertEquals(0, seeded(s.selectedElement[0]));
    s.activeElementCount = s.MINIMAL_ENABLED_ELEMENTS - 1;
    s.selectRandomElements(0, 3);
    int small = seeded(s.selectedElement[3]);
    assertTrue(small > 20 && small <= 27); // 27 extra seeds; a few may land on the same element
  }

  @Test public void smoothColorsWrapAndBlendNeighbours() {
    CevianRaspberry s = new CevianRaspberry();
    CevianRaspberry.ColorSet set = s.new ColorSet("t", new int[] {0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF});
    // Four colours over 256 positions give 64 per colour, so 32 is half way from black to red, 96
    // half way from red to green, and 224 half way from blue back to black.
    assertEquals(0xFF800000, set.getSmoothColor(32));      // half way from colour 0 to colour 1
    assertEquals(0xFF7F8000, set.getSmoothColor(96));      // from colour 1 to colour 2
    assertEquals(0xFF00007F, set.getSmoothColor(224));     // from the last colour back to the first
    assertEquals(set.getSmoothColor(32), set.getSmoothColor(32 + 256));
    assertEquals(set.getSmoothColor(0), set.getSmoothColor(255));
    // The second argument becomes the alpha byte: 100 gives 0x64, and 300 comes out as 0xFF.
    assertEquals(0x64800000, set.getSmoothColor(32, 100));
    assertEquals(0xFF800000, set.getSmoothColor(32, 300));
  }

  /** Records which filler ran. */
  static class Recorder extends CevianRaspberry {
    String ran;
    @Override public void fillerCircle() { ran = "Circle"; }
    @Override public void fillerInsideOut() { ran = "InsideOut"; }
    @Override public void fillerModulo() { ran = "Modulo"; }
    @Override public void fillerMovingModulo() { ran = "MovingModulo"; }
    @Override public void fillerSolid() { ran = "Solid"; }
    @Override public void fillerHoVeLines() { ran = "HoVeLines"; }
    @Override public void fillerVerticalMove() { ran = "VerticalMove"; }
    @Override public void fillerHorizontalMove() { ran = "HorizontalMove"; }
    @Override public void fillerSnake() { ran = "Snake"; }
    @Override public void fillerRect() { ran = "Rect"; }
    @Override public void fillerNone() { ran = "None"; }
  }

  @Test public void fillerMapsEffectIds() {
    String[] expected = {"Circle", "InsideOut", "Modulo", "MovingModulo", "Solid", "HoVeLines",
        "VerticalMove", "HorizontalMove", "Snake", "Rect"};
    Recorder r = new Recorder();
    // Ids count from 0 in the order of the expected names, so MAX_EFFECTIDX can be at most 10
    // here.
    for (int id = 0; id < r.MAX_EFFECTIDX; id++) {
      r.filler(id);
      assertEquals(expected[id], r.ran);
    }
    r.filler(r.NO_ANIMATION_ID);
    assertEquals("None", r.ran);
  }
}
