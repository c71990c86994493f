/*
 * Stand-in for a sound device, for the tests only: a headless test machine has no audio line, and
 * without one MicroEmulator cannot create the game's MIDI players. This mixer plays nothing, at the
 * pace of a real line. Registered in META-INF/services of the test resources.
 */
package unnamed;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentAudio extends MixerProvider {
    /**
     * An anonymous subclass, since the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "a mixer that plays nothing", "1") {
    };

    /**
     * The only line offered: a SourceDataLine for 44.1 kHz, 16-bit, stereo, signed little-endian
     * PCM, with buffers from 0 up to 1 << 20 = 1048576 bytes.
     */
    private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(44100, 16, 2, true, false) }, 0, 1 << 20);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        // Returns a new Device on each call, whatever info is asked for.
        return new Device();
    }

    /** What the mixer and its lines share: no controls, no listeners. */
    abstract static class Quiet {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            // Always throws, matching isControlSupported, which says no to every type.
            throw new IllegalArgumentException(type.toString());
        }

        /**
         * Listeners are dropped, so no LineEvent is ever sent.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** The mixer: it hands out silent lines. */
    static class Device extends Quiet implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { LINE };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            // Supports any request that a SourceDataLine can answer, such as one for
            // SourceDataLine, DataLine or Line.
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            // Gives a new, closed Silence for any info passed.
            return new Silence();
        }

        public int getMaxLines(Line.Info info) {
            // -1 is AudioSystem.NOT_SPECIFIED: no limit on the number of lines.
            return -1;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            // Always open; open and close do nothing.
            return true;
        }
    }

    /** A line that takes the bytes written to it at the pace of its format and drops them. */
    static class Silence extends Quiet implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        /**
         * Used when open is called without a positive size.
         */
        private int bufferSize = 4096;
        private boolean open;
        private boolean running;
        private long frames;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : this.bufferSize;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, bufferSize);
        }

        public void open() {
            open(format, bufferSize);
        }

        public int write(byte[] b, int off, int len) {
            // Counts whole frames and sleeps for their play time: 17640 bytes at 4 bytes a frame
            // is 4410 frames, which is 4410 * 1000 / 44100 = 100 ms; a partial frame is dropped by
            // the integer division.
            frames += len / format.getFrameSize();
            try {
                Thread.sleep((long) (len / format.getFrameSize() * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the write still reports every byte taken.
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            // Always reports a full free buffer, so a writer never waits before writing.
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            // 44100 frames give 1000000 microseconds.
            return (long) (frames * 1000000 / format.getFrameRate());
        }

        public float getLevel() {
            // -1 is AudioSystem.NOT_SPECIFIED, as no level is measured.
            return -1;
        }

        public Line.Info getLineInfo() {
            return LINE;
        }

        public void close() {
            open = false;
            // Closing also stops the line.
            running = false;
        }

        public boolean isOpen() {
            return open;
        }
    }
}
