/*
 * Checks when a frequency band reports a boom, first end to end with a generated WAV file played
 * through the analyser, then frame by frame with an FFT stub whose bins all read one chosen level.
 * In the second test the stub replaces the analyser's private fft field, so each soundProcess call
 * sees exactly the energy the test sets.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import ddf.minim.analysis.FFT;

public class SoundAnalyzerTest {
  /** Half a second of silence, then a second of a loud 50 Hz tone, as 16-bit mono at 44100 Hz. */
  private static File burst() throws Exception {
    int rate = 44100;
    // At 2 bytes per sample this is 1.5 seconds of mono audio; the tone fills samples 22050 to
    // 66149, from 0.5 s to 1.5 s, and the rest stay zero.
    byte[] pcm = new byte[rate * 3];
    for (int i = rate / 2; i < rate * 3 / 2; i++) {
      short v = (short) (30000 * Math.sin(2 * Math.PI * 50 * i / rate));
      // Low byte first, matching the little-endian format declared below.
      pcm[2 * i] = (byte) v;
      pcm[2 * i + 1] = (byte) (v >> 8);
    }
    AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
    File wav = File.createTempFile("burst", ".wav");
    wav.deleteOnExit();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
        AudioFileFormat.Type.WAVE, wav);
    return wav;
  }

  @Test public void loudLowBurstAfterSilenceBooms() throws Exception {
    CevianRaspberry app = new CevianRaspberry();
    CevianRaspberry.SoundAnalyzer sa = app.new SoundAnalyzer(app, burst().getAbsolutePath());
    sa.play();
    // The value -1 marks no boom yet; polling every 5 ms stops at the first boom in bands 0 to 2
    // or after 3 seconds, and a timeout leaves -1, which fails the assertion.
    int loops = -1;
    for (long end = System.currentTimeMillis() + 3000; loops < 0 && System.currentTimeMillis() < end; Thread.sleep(5)) {
      sa.soundProcess();
      for (int band = 0; band <= 2; band++) {
        if (sa.getBandData(band).boom) loops = sa.getBandData(band).loops;
      }
    }
    sa.closeMinim();
    assertEquals(app.COLOR_LOOP_MUL_MAX, loops);
  }

  /** An FFT whose every bin holds the level that the test sets. */
  static class LevelFFT extends FFT {
    float level;
    LevelFFT() { super(2048, 44100); logAverages(21, 1); }
    @Override public void forward(float[] buffer) { }
    @Override public float getBand(int i) { return level; }
  }

  @Test public void boomRules() throws Exception {
    HeadlessSketch app = HeadlessSketch.started();
    LevelFFT fft = new LevelFFT();
    HeadlessSketch.field(CevianRaspberry.SoundAnalyzer.class, "fft").set(app.sa, fft);
    CevianRaspberry.BandData band = app.sa.getBandData(0);

    fft.level = 9.9f; // below MINIMUM_ENERGY: no boom, and the maximum decays to its floor
    band.maxBandEnergy = 5;
    app.sa.soundProcess();
    assertFalse(band.boom);
    // The maximum decays by 2.9 per frame, so 5 becomes 2.1, and the next step would fall below
    // zero and stops at 0.1 instead.
    assertEquals(2.1f, band.maxBandEnergy, 1e-4);
    app.sa.soundProcess();
    assertEquals(0.1f, band.maxBandEnergy, 0);

    fft.level = 100;
    app.sa.soundProcess();
    assertTrue(band.boom);
    assertEquals(app.COLOR_LOOP_MUL_MAX, band.loops);

    fft.level = 0; // bounce protection holds the boom for two frames
    app.sa.soundProcess();
    app.sa.soundProcess();
    assertTrue(band.boom);
    app.sa.soundProcess();
    assertFalse(band.boom);

    band.maxBandEnergy = 100; // no boom during protection; after it, above the decayed maximum
    band.boomBounceProtect = 2;
    band.boom = false;
    fft.level = 99;
    app.sa.soundProcess();
    app.sa.soundProcess();
    assertFalse(band.boom);
    // Two protected frames decay 100 to 94.2; the third frame sees 99 above that, booms, and takes
    // 99 as the new maximum.
    assertEquals(100 - 2 * 2.9f, band.maxBandEnergy, 1e-3);
    app.sa.soundProcess();
    assertTrue(band.boom);
    assertEquals(99, band.maxBandEnergy, 0);
    app.stop();
  }
}
