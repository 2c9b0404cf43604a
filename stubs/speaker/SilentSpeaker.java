package speaker;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's speaker (a device) on a machine with no sound card: a Java Sound mixer
 * whose clips take any sound and play it silently, so the ring on new content runs as on a phone.
 * Registered through META-INF/services beside it.
 */
public final class SilentSpeaker extends MixerProvider {
  static final Mixer.Info INFO = new Mixer.Info("silent", "stand-in", "a speaker that plays nothing", "1") { };

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  /**
   * Any info yields a mixer here, while Java Sound's MixerProvider throws IllegalArgumentException
   * for info it does not provide.
   */
  public Mixer getMixer(Mixer.Info info) {
    return new SilentLine();
  }

  /** The mixer and each clip it hands out. */
  static final class SilentLine implements Mixer, Clip {
    private static final Line.Info CLIP = new DataLine.Info(Clip.class, new AudioFormat(8000, 16, 1, true, false));
    private AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
    private int frames;
    private int position;
    private boolean open;
    private boolean running;

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(Clip.class); }
    public Line getLine(Line.Info info) { return new SilentLine(); }
    public int getMaxLines(Line.Info info) { return javax.sound.sampled.AudioSystem.NOT_SPECIFIED; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { }
    public void unsynchronize(Line[] lines) { }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    public Line.Info getLineInfo() { return CLIP; }
    public void open() { open = true; }
    public void close() { open = false; running = false; }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    /**
     * Listeners are dropped, so no OPEN, START or STOP events reach them, unlike a real Clip.
     */
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }

    /**
     * Only the format and frame count are kept; a real clip stores the bytes and plays them.
     */
    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
      this.format = format;
      frames = bufferSize / Math.max(1, format.getFrameSize());
      open = true;
    }
    public void open(AudioInputStream stream) throws java.io.IOException {
      byte[] data = stream.readAllBytes();
      open(stream.getFormat(), data, 0, data.length);
    }
    public int getFrameLength() { return frames; }
    public long getMicrosecondLength() { return (long) (frames * 1000000L / format.getFrameRate()); }
    public void setFramePosition(int frame) { position = frame; }
    public void setMicrosecondPosition(long microseconds) { position = (int) (microseconds * format.getFrameRate() / 1000000L); }
    public void setLoopPoints(int start, int end) { }
    public void loop(int count) { running = true; }
    public void drain() { running = false; position = frames; }
    public void flush() { }
    /**
     * Running stays true until stop, drain or close, whereas a real clip stops by itself at the
     * end of its data.
     */
    public void start() { running = true; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return frames * format.getFrameSize(); }
    public int available() { return 0; }
    public int getFramePosition() { return position; }
    public long getLongFramePosition() { return position; }
    public long getMicrosecondPosition() { return (long) (position * 1000000L / format.getFrameRate()); }
    public float getLevel() { return 0f; }
  }
}
