import java.lang.reflect.Field;

import processing.core.PGraphics;
import processing.core.PGraphicsJava2D;
import processing.core.PShape;
import processing.opengl.PShader;

/**
 * Test helper: the sketch with a JAVA2D g where the P3D window can't open. Only the OpenGL-only
 * factories are replaced, and exit() is recorded instead of ending the test JVM.
 */
public class HeadlessSketch extends CevianRaspberry {
  boolean exited;

  @Override public void exit() { exited = true; }

  @Override public void size(int w, int h, String renderer) {
    width = w;
    height = h;
    g = createGraphics(w, h, renderer);
    // Drawing on a PGraphics needs beginDraw() first, and no later call opens it for the sketch.
    g.beginDraw();
  }

  @Override public PGraphics createGraphics(int w, int h, String renderer) {
    PGraphics pg = new PGraphicsJava2D();
    pg.setParent(this);
    pg.setPrimary(false);
    pg.setSize(w, h);
    return pg;
  }

  @Override public PShader loadShader(String fragFilename) {
    return new PShader() {
      // Uniform values are dropped, since there is no OpenGL context to send them to.
      @Override protected void setUniformImpl(String name, int type, Object value) { }
    };
  }

  @Override public PShape createShape(int kind, final float... p) {
    // The shape gets an empty vertex list and keeps its parameters, so no geometry is built.
    PShape shape = new PShape(PShape.PRIMITIVE) {{ vertices = new float[0][]; setParams(p); }};
    shape.setKind(kind);
    return shape;
  }

  /** A sketch after its own setup(). */
  static HeadlessSketch started() {
    HeadlessSketch s = new HeadlessSketch();
    s.setup();
    return s;
  }

  /** A private field of the sketch's own classes, made accessible. */
  static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    // Needed because the fields read this way are private.
    f.setAccessible(true);
    return f;
  }
}
