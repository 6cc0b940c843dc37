/*
 * Part of the stand-in for the camera SDK com.fos.sdk (a native device library that cannot be
 * had): the pictures and sound of the stand-in camera. Pictures are solid colour: raw RGBA
 * (the byte order of an ARGB_8888 bitmap) for decoded frames, JPEG for snapshots, H.264 for
 * recordings (an IDR picture whose first macroblock holds the colour and whose others predict it,
 * then P pictures that skip every macroblock).
 * Recordings are AVI files holding that H.264 stream; the colour is kept as the stream's name
 * ("solid #rrggbb"). Sound is silence: 8000 Hz mono 16-bit PCM zeros.
 */
package com.fos.sdk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

final class StandInMedia {

    /** 60 ms of 8000 Hz mono 16-bit PCM. */
    static final int AUDIO_CHUNK_BYTES = 960;
    static final int AUDIO_CHUNK_MS = 60;

    private StandInMedia() {
    }

    /** Picture size of a stream resolution code (0 large, 1 medium, 2 small). */
    static int[] sizeOf(int resolution) {
        switch (resolution) {
            case 0: return new int[] { 640, 360 };
            case 2: return new int[] { 160, 90 };
            default: return new int[] { 320, 180 };
        }
    }

    static byte[] rgba(int width, int height, int rgb) {
        byte[] pixels = new byte[width * height * 4];
        for (int i = 0; i < pixels.length; i += 4) {
            pixels[i] = (byte) (rgb >> 16);
            pixels[i + 1] = (byte) (rgb >> 8);
            pixels[i + 2] = (byte) rgb;
            pixels[i + 3] = (byte) 0xff;
        }
        return pixels;
    }

    static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, rgb & 0xffffff);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }

    static byte[] silence() {
        return new byte[AUDIO_CHUNK_BYTES];
    }

    // ---- H.264 (Annex B, baseline) ----

    /** Frame number n (from 0) of a solid stream: an IDR with SPS and PPS every gop frames. */
    static byte[] h264Frame(int width, int height, int rgb, int n, int gop) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int mbW = (width + 15) / 16;
        int mbH = (height + 15) / 16;
        boolean idr = gop <= 0 || n % gop == 0;
        if (idr) {
            Bits sps = new Bits();
            sps.u(8, 66).u(8, 0xc0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                    .ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);
            boolean crop = mbW * 16 != width || mbH * 16 != height;
            sps.u(1, crop ? 1 : 0);
            if (crop) {
                sps.ue(0).ue((mbW * 16 - width) / 2).ue(0).ue((mbH * 16 - height) / 2);
            }
            sps.u(1, 0).trailing();
            nal(out, 0x67, sps.bytes());
            nal(out, 0x68, new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                    .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).trailing().bytes());
            int y = clip(16 + ((66 * r(rgb) + 129 * g(rgb) + 25 * b(rgb) + 128) >> 8));
            int cb = clip(128 + ((-38 * r(rgb) - 74 * g(rgb) + 112 * b(rgb) + 128) >> 8));
            int cr = clip(128 + ((112 * r(rgb) - 94 * g(rgb) - 18 * b(rgb) + 128) >> 8));
            Bits slice = new Bits();
            slice.ue(0).ue(7).ue(0).u(4, 0).ue((n / Math.max(gop, 1)) % 2).u(1, 0).u(1, 0).se(0).ue(1);
            // The first macroblock carries the colour as I_PCM samples; every other one is
            // I_16x16 with DC prediction and no residual, so it repeats its neighbours' colour.
            slice.ue(25).align();
            for (int i = 0; i < 256; i++) slice.u(8, y);
            for (int i = 0; i < 64; i++) slice.u(8, cb);
            for (int i = 0; i < 64; i++) slice.u(8, cr);
            for (int mb = 1; mb < mbW * mbH; mb++) {
                // mb_type 3 (DC, no coded blocks), chroma DC, qp delta 0, then the empty luma DC
                // block, whose coeff_token depends on the count of the I_PCM neighbour (16).
                slice.ue(3).ue(0).se(0);
                boolean besidePcm = mb == 1 && mbW > 1 || mb == mbW;
                if (besidePcm) {
                    slice.u(6, 3);
                } else {
                    slice.u(1, 1);
                }
            }
            nal(out, 0x65, slice.trailing().bytes());
        } else {
            int frameNum = (n % gop) % 16;
            nal(out, 0x41, new Bits().ue(0).ue(5).ue(0).u(4, frameNum).u(1, 0).u(1, 0).u(1, 0)
                    .se(0).ue(1).ue(mbW * mbH).trailing().bytes());
        }
        return out.toByteArray();
    }

    static boolean isKeyFrame(byte[] frame) {
        return frame.length > 4 && (frame[4] & 0x1f) == 7;
    }

    private static int r(int rgb) { return (rgb >> 16) & 0xff; }
    private static int g(int rgb) { return (rgb >> 8) & 0xff; }
    private static int b(int rgb) { return rgb & 0xff; }
    // PCM samples stay within 1..254.
    private static int clip(int v) { return Math.max(1, Math.min(254, v)); }

    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0); out.write(0); out.write(0); out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte value : rbsp) {
            int v = value & 0xff;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            u(len - 1, 0);
            return u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) u(1, 0);
            return this;
        }

        Bits trailing() {
            u(1, 1);
            return align();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    // ---- AVI ----

    /** A recording: its picture, timing and H.264 frames. */
    static final class Recording {
        int width;
        int height;
        int fps;
        int rgb;
        final List<byte[]> frames = new ArrayList<>();

        int totalSeconds() {
            return (frames.size() + fps - 1) / Math.max(fps, 1);
        }
    }

    static Recording solidRecording(int width, int height, int fps, int gop, int rgb, int frameCount) {
        Recording rec = new Recording();
        rec.width = width;
        rec.height = height;
        rec.fps = fps;
        rec.rgb = rgb;
        for (int n = 0; n < frameCount; n++) {
            rec.frames.add(h264Frame(width, height, rgb, n, gop));
        }
        return rec;
    }

    static void writeAvi(File file, Recording rec) throws IOException {
        byte[] name = String.format("solid #%06x\0", rec.rgb & 0xffffff).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteBuffer idx = le(16 * rec.frames.size());
        int offset = 4;
        int maxFrame = 0;
        for (byte[] frame : rec.frames) {
            idx.put(fourcc("00dc")).putInt(isKeyFrame(frame) ? 0x10 : 0).putInt(offset).putInt(frame.length);
            movi.write(chunk("00dc", frame));
            offset += 8 + frame.length + (frame.length & 1);
            maxFrame = Math.max(maxFrame, frame.length);
        }
        ByteBuffer avih = le(56).putInt(1000000 / rec.fps).putInt(maxFrame * rec.fps).putInt(0).putInt(0x10)
                .putInt(rec.frames.size()).putInt(0).putInt(1).putInt(maxFrame)
                .putInt(rec.width).putInt(rec.height);
        ByteBuffer strh = le(56).put(fourcc("vids")).put(fourcc("H264")).putInt(0).putInt(0).putInt(0)
                .putInt(1).putInt(rec.fps).putInt(0).putInt(rec.frames.size()).putInt(maxFrame).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) rec.width).putShort((short) rec.height);
        ByteBuffer strf = le(40).putInt(40).putInt(rec.width).putInt(rec.height).putShort((short) 1)
                .putShort((short) 24).put(fourcc("H264")).putInt(rec.width * rec.height * 3);
        byte[] strl = list("strl", cat(chunk("strh", strh.array()), chunk("strf", strf.array()), chunk("strn", name)));
        byte[] hdrl = list("hdrl", cat(chunk("avih", avih.array()), strl));
        byte[] body = cat(fourcc("AVI "), hdrl, list("movi", movi.toByteArray()), chunk("idx1", idx.array()));
        Files.write(file.toPath(), chunk("RIFF", body));
    }

    static Recording readAvi(File file) throws IOException {
        Recording rec = new Recording();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] all = new byte[(int) in.length()];
            in.readFully(all);
            ByteBuffer buf = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
            if (all.length < 12 || !"RIFF".equals(str(all, 0)) || !"AVI ".equals(str(all, 8))) {
                throw new IOException("not an AVI file: " + file);
            }
            walk(buf, all, 12, all.length, rec);
        }
        if (rec.fps <= 0 || rec.frames.isEmpty()) {
            throw new IOException("no video in " + file);
        }
        return rec;
    }

    private static void walk(ByteBuffer buf, byte[] all, int from, int to, Recording rec) {
        int pos = from;
        while (pos + 8 <= to) {
            String id = str(all, pos);
            int size = buf.getInt(pos + 4);
            int data = pos + 8;
            if (size < 0 || data + size > to) {
                break;
            }
            if ("LIST".equals(id)) {
                walk(buf, all, data + 4, data + size, rec);
            } else if ("avih".equals(id)) {
                rec.fps = Math.max(1, 1000000 / Math.max(1, buf.getInt(data)));
                rec.width = buf.getInt(data + 32);
                rec.height = buf.getInt(data + 36);
            } else if ("strn".equals(id)) {
                String name = new String(all, data, size, StandardCharsets.US_ASCII).trim();
                if (name.startsWith("solid #")) {
                    rec.rgb = Integer.parseInt(name.substring(7, 13), 16);
                }
            } else if (id.endsWith("dc")) {
                rec.frames.add(Arrays.copyOfRange(all, data, data + size));
            }
            pos = data + size + (size & 1);
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] fourcc(String id) {
        return id.getBytes(StandardCharsets.US_ASCII);
    }

    private static String str(byte[] all, int pos) {
        return new String(all, pos, 4, StandardCharsets.US_ASCII);
    }

    private static byte[] chunk(String id, byte[] data) {
        ByteBuffer b = le(8 + data.length + (data.length & 1)).put(fourcc(id)).putInt(data.length).put(data);
        return b.array();
    }

    private static byte[] list(String type, byte[] data) {
        return chunk("LIST", cat(fourcc(type), data));
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
