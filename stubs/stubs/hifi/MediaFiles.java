/*
 * Media bytes made by the stand-in servers instead of files the real services hold: a WAV tone
 * (PCM, the frequency from a seed, as long as asked) for the Hi-Fi shop's audio streams, and a
 * one-colour PNG (the colour from a seed) for its cover images.
 */
package stubs.hifi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class MediaFiles {

    private MediaFiles() {
    }

    /**
     * A RIFF/WAVE file of seconds of a sine tone (with 20 ms fade in and out) at sampleRate,
     * bits (16 or 24) per sample and channels channels; the tone is one of 24 semitones above
     * 220 Hz, picked by seed.
     */
    public static byte[] wav(long seed, int sampleRate, int bits, int channels, int seconds) {
        int bytesPerSample = bits / 8;
        int frames = sampleRate * seconds;
        int dataLength = frames * channels * bytesPerSample;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels);
        b.putInt(sampleRate).putInt(sampleRate * channels * bytesPerSample);
        b.putShort((short) (channels * bytesPerSample)).putShort((short) bits);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        double freq = 220.0 * Math.pow(2.0, Math.floorMod(seed, 24) / 12.0);
        double max = (1 << (bits - 1)) - 1;
        int fade = sampleRate / 50;
        for (int i = 0; i < frames; i++) {
            double env = Math.min(1.0, Math.min(i, frames - 1 - i) / (double) fade);
            long v = Math.round(0.3 * env * max * Math.sin(2 * Math.PI * freq * i / sampleRate));
            for (int c = 0; c < channels; c++) {
                if (bytesPerSample == 2) {
                    b.putShort((short) v);
                } else {
                    b.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
                }
            }
        }
        return b.array();
    }

    /** A size x size RGB PNG of one colour taken from seed's hash. */
    public static byte[] png(String seed, int size) {
        int h = seed.hashCode();
        byte r = (byte) (64 + (h & 0x7f)), g = (byte) (64 + ((h >> 8) & 0x7f)), bl = (byte) (64 + ((h >> 16) & 0x7f));
        byte[] raw = new byte[size * (1 + 3 * size)];
        int p = 0;
        for (int y = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                raw[p++] = r;
                raw[p++] = g;
                raw[p++] = bl;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size);
        ihdr.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        ByteBuffer b = ByteBuffer.allocate(12 + data.length);
        b.putInt(data.length).put(t).put(data).putInt((int) crc.getValue());
        out.write(b.array(), 0, b.capacity());
    }
}
