/*
 * Runs the text schedule to its end by rewinding its clocks each frame, and records which message
 * was current when each display flag changed.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class TextDisplayTest {
  @Test public void scheduleSwitchesFlagsAndEndsTheDemo() throws Exception {
    HeadlessSketch s = HeadlessSketch.started();
    CevianRaspberry.TextDisplay td = s.textDisplay;
    String[] content = (String[]) HeadlessSketch.field(CevianRaspberry.TextDisplay.class, "content").get(td);
    Field ofsField = HeadlessSketch.field(CevianRaspberry.TextDisplay.class, "ofs");
    td.showText(50);
    td.initialTime -= 1000000000L; // the schedule is far behind: no message waits its display time
    String colorsOn = null, animationOn = null, animationOff = null, osdOff = null;
    for (int frame = 0; frame < 2000 && !s.exited; frame++) {
      boolean colors = td.isUpdateColors(), animation = td.isUpdateAnimation(), osd = td.isOsdFadeOut();
      td.startTime -= 10000; // fades and waits are over
      td.showText(50);
      int ofs = (Integer) ofsField.get(td);
      // Flags are compared before and after each showText; the colour and animation-off switches
      // are read at the new offset, the animation-on and fade-out switches at the message before
      // it.
      if (td.isUpdateColors() && !colors) colorsOn = content[ofs];
      if (td.isUpdateAnimation() && !animation) animationOn = content[ofs - 1];
      if (!td.isUpdateAnimation() && animation) animationOff = content[ofs];
      if (td.isOsdFadeOut() && !osd) osdOff = content[ofs - 1];
      // When exit is recorded, the offset must be on the last message.
      if (s.exited) assertEquals(content.length - 1, ofs);
    }
    assertTrue(s.exited);
    assertEquals("DEMODAYS 2013", colorsOn);
    assertEquals("called \"Cevian Raspberry\"", animationOn);
    assertEquals("credits", animationOff);
    assertEquals("lumen.example", osdOff);
    assertTrue(td.isUpdateColors());
    s.stop();
  }
}
