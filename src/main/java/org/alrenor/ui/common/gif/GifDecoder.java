/*
 * Parses a GIF stream block by block: header and optional global color table, then extensions and
 * images until the trailer. A graphic control extension sets delay, disposal and transparency for
 * the next image; each image is LZW-decoded, colored and painted onto a full-size canvas prepared
 * from earlier frames, which becomes one ARGB bitmap. All reader methods share the stream and
 * status; a short or failed read sets status, ending the loops.
 */
package org.alrenor.ui.common.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an animated GIF into full-size frames with their delays, for the animated faces.
 */
public class GifDecoder {

    /**
     * OPEN_ERROR comes only from a null stream; FORMAT_ERROR from a wrong signature, a short read
     * or an unknown block.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * LZW codes have at most 12 bits, so the string table never exceeds 4096 entries.
     */
    private static final int MAX_STACK_SIZE = 4096;

    private InputStream in;
    private int status;
    private int width;
    private int height;
    private int[] globalColorTable;
    private int bgIndex;
    private int[] image;
    private int[] lastImage;

    private int delay;
    private int dispose;
    private int lastDispose;
    private boolean transparency;
    private int transIndex;
    private int lastX, lastY, lastW, lastH;
    private int lastBgColor;

    private byte[] block = new byte[256];
    private int blockSize;

    private final List<Frame> frames = new ArrayList<Frame>();

    private static class Frame {
        final Bitmap image;
        final int delay;

        Frame(Bitmap image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    /**
     * Reads the whole stream and closes it. Returns STATUS_OK or an error status; frames read
     * before an error are kept.
     */
    public int read(InputStream is) {
        frames.clear();
        status = STATUS_OK;
        if (is == null) {
            status = STATUS_OPEN_ERROR;
            return status;
        }
        in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
        try {
            readHeader();
            if (status == STATUS_OK) {
                readContents();
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing more to read
            }
        }
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * The frame at index, or null when there is none.
     */
    public Bitmap getFrame(int index) {
        return index >= 0 && index < frames.size() ? frames.get(index).image : null;
    }

    /**
     * The frame's delay in milliseconds, or -1 when there is no such frame.
     */
    public int getDelay(int index) {
        return index >= 0 && index < frames.size() ? frames.get(index).delay : -1;
    }

    private void readHeader() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Only the first three of the six signature bytes are checked; at end of stream read()
            // yields 0, so a short header fails here.
            id.append((char) read());
        }
        if (!id.toString().startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        width = readShort();
        height = readShort();
        int packed = read();
        boolean gctFlag = (packed & 0x80) != 0;
        // The low three bits give the table size as 2 << n: n = 0 means 2 colors, n = 7 means 256.
        int gctSize = 2 << (packed & 7);
        bgIndex = read();
        read(); // pixel aspect ratio
        if (gctFlag && status == STATUS_OK) {
            globalColorTable = readColorTable(gctSize);
        }
        if (width <= 0 || height <= 0) {
            status = STATUS_FORMAT_ERROR;
        }
    }

    private void readContents() {
        boolean done = false;
        while (!done && status == STATUS_OK) {
            int code = read();
            // 0x2C starts an image, 0x21 an extension and 0x3B ends the file; stray zero bytes are
            // passed over and any other byte is a format error.
            switch (code) {
            case 0x2C: // image
                readImage();
                break;
            case 0x21: // extension
                int label = read();
                if (label == 0xF9) {
                    readGraphicControlExt();
                } else {
                    skip();
                }
                break;
            case 0x3B: // trailer
                done = true;
                break;
            case 0x00:
                break;
            default:
                status = STATUS_FORMAT_ERROR;
            }
        }
    }

    private void readGraphicControlExt() {
        read(); // block size
        int packed = read();
        // Disposal sits in bits 2 to 4; unspecified (0) is treated as 1, leaving the frame in
        // place.
        dispose = (packed & 0x1c) >> 2;
        if (dispose == 0) {
            dispose = 1;
        }
        transparency = (packed & 1) != 0;
        // The delay is stored in hundredths of a second; 5 becomes 50 ms.
        delay = readShort() * 10;
        transIndex = read();
        read(); // block terminator
    }

    private void readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = read();
        boolean lctFlag = (packed & 0x80) != 0;
        boolean interlace = (packed & 0x40) != 0;
        int lctSize = 2 << (packed & 7);
        // A local table takes precedence over the global one; with neither, the image cannot be
        // colored and decoding stops.
        int[] act = lctFlag ? readColorTable(lctSize) : globalColorTable;
        if (act == null) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        int save = 0;
        // The transparent index is set to 0 while this image is drawn, since setPixels leaves
        // pixels of color 0 unchanged; the entry is restored afterwards because a global table
        // serves later images too.
        if (transparency && transIndex < act.length) {
            save = act[transIndex];
            act[transIndex] = 0;
        }
        byte[] pixels = decodeImageData(iw, ih);
        // Consumes any sub-blocks the LZW decoder left, plus the terminator, so the next block
        // code is read in step.
        skip();
        if (status != STATUS_OK) {
            return;
        }
        setPixels(pixels, act, ix, iy, iw, ih, interlace);
        frames.add(new Frame(Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888), delay));
        if (transparency && transIndex < act.length) {
            act[transIndex] = save;
        }
        lastDispose = dispose;
        lastX = ix;
        lastY = iy;
        lastW = iw;
        lastH = ih;
        // Disposal 2 clears to the global background color, or to transparent 0 when this image
        // used transparency or there is no such color.
        lastBgColor = globalColorTable != null && bgIndex < globalColorTable.length && !transparency
                ? globalColorTable[bgIndex] : 0;
        lastImage = image.clone();
        // Reset so the next image without its own control extension gets no delay, no transparency
        // and disposal 0.
        dispose = 0;
        transparency = false;
        delay = 0;
    }

    private void setPixels(byte[] pixels, int[] act, int ix, int iy, int iw, int ih, boolean interlace) {
        image = new int[width * height];
        // With no previous frame or disposal 0 the canvas starts fully transparent, as a new int
        // array is all zeros.
        if (lastImage != null && lastDispose > 0) {
            // Disposals 1 and 2 start from the previous canvas; 3 starts from the frame before it
            // instead.
            if (lastDispose != 3) {
                System.arraycopy(lastImage, 0, image, 0, image.length);
            }
            if (lastDispose == 2) {
                for (int y = lastY; y < lastY + lastH && y < height; y++) {
                    for (int x = lastX; x < lastX + lastW && x < width; x++) {
                        image[y * width + x] = lastBgColor;
                    }
                }
            } else if (lastDispose == 3 && frames.size() > 1) {
                // restore to the frame before the previous one
                frames.get(frames.size() - 2).image.getPixels(image, 0, width, 0, 0, width, height);
            }
        }
        int pass = 1;
        int inc = 8;
        int iline = 0;
        for (int i = 0; i < ih; i++) {
            int line = i;
            // Interlaced rows arrive in four passes: every 8th from 0, every 8th from 4, every 4th
            // from 2, every 2nd from 1; for ih = 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
            if (interlace) {
                if (iline >= ih) {
                    pass++;
                    switch (pass) {
                    case 2:
                        iline = 4;
                        break;
                    case 3:
                        iline = 2;
                        inc = 4;
                        break;
                    case 4:
                        iline = 1;
                        inc = 2;
                        break;
                    default:
                        break;
                    }
                }
                line = iline;
                iline += inc;
            }
            line += iy;
            if (line < height) {
                int k = line * width;
                int dx = k + ix;
                // Rows past the canvas are skipped and each row is cut at the right edge: with
                // width 100, ix 90 and iw 20 only 10 pixels are drawn.
                int dlim = Math.min(dx + iw, k + width);
                int sx = i * iw;
                while (dx < dlim) {
                    int index = pixels[sx++] & 0xff;
                    int c = index < act.length ? act[index] : 0;
                    // Color 0 marks a transparent or unused index, so the prepared canvas pixel
                    // underneath stays.
                    if (c != 0) {
                        image[dx] = c;
                    }
                    dx++;
                }
            }
        }
    }

    /**
     * LZW decoding of one image's pixel indexes.
     */
    private byte[] decodeImageData(int iw, int ih) {
        int npix = iw * ih;
        byte[] pixels = new byte[npix];
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];

        // The minimum code size sets the special codes: with 8, clear is 256, end is 257, the
        // first free code 258, and codes start at 9 bits.
        int dataSize = read();
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }
        int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
        for (int i = 0; i < npix;) {
            // pixelStack holds the current string in reverse; while it is non-empty one pixel is
            // popped per pass without reading input.
            if (top == 0) {
                if (bits < codeSize) {
                    if (count == 0) {
                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    // Bytes enter datum above the bits already held, so codes are taken least
                    // significant bit first, across sub-block boundaries.
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // The end code, a code beyond the next free entry, or running out of data stops
                // decoding; remaining pixels stay index 0.
                if (code > available || code == endOfInformation) {
                    break;
                }
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                if (oldCode == -1) {
                    pixelStack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code equal to the next free entry is not yet in the table: its string is the
                // previous string plus that string's first index.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                if (available >= MAX_STACK_SIZE) {
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                // When the free code reaches a power of two the width grows: at 512 with 9-bit
                // codes it becomes 10 bits with mask 1023, stopping at 12 bits.
                if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                    codeSize++;
                    codeMask += available;
                }
                oldCode = inCode;
            }
            top--;
            pixels[pi++] = pixelStack[top];
            i++;
        }
        return pixels;
    }

    private int[] readColorTable(int ncolors) {
        int nbytes = 3 * ncolors;
        byte[] c = new byte[nbytes];
        int n = 0;
        try {
            while (n < nbytes) {
                int r = in.read(c, n, nbytes - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        } catch (IOException e) {
            // handled below
        }
        if (n < nbytes) {
            status = STATUS_FORMAT_ERROR;
            return null;
        }
        // Always 256 entries, so any byte index is in range; entries past ncolors stay 0, which
        // setPixels treats as transparent.
        int[] tab = new int[256];
        for (int i = 0, j = 0; i < ncolors; i++) {
            int r = c[j++] & 0xff;
            int g = c[j++] & 0xff;
            int b = c[j++] & 0xff;
            // Opaque ARGB: RGB (10, 20, 30) becomes 0xFF0A141E.
            tab[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return tab;
    }

    private int readBlock() {
        // A size byte of 0 is the block terminator, and 0 is returned without reading.
        blockSize = read();
        int n = 0;
        if (blockSize > 0) {
            try {
                while (n < blockSize) {
                    int count = in.read(block, n, blockSize - n);
                    if (count == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (IOException e) {
                // handled below
            }
            if (n < blockSize) {
                status = STATUS_FORMAT_ERROR;
            }
        }
        return n;
    }

    private void skip() {
        do {
            readBlock();
        } while (blockSize > 0 && status == STATUS_OK);
    }

    private int read() {
        try {
            int b = in.read();
            // At end of stream or on an I/O error this sets the error and returns 0, so callers
            // run on with zeros until a loop checks status.
            if (b < 0) {
                status = STATUS_FORMAT_ERROR;
                return 0;
            }
            return b;
        } catch (IOException e) {
            status = STATUS_FORMAT_ERROR;
            return 0;
        }
    }

    private int readShort() {
        // Little-endian: bytes 0x40 then 0x01 give 320.
        return read() | (read() << 8);
    }
}
