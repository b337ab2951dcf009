/*
 * Holds a packed sprite bank: per-frame sizes, part lists that place frames or nested groups at
 * offsets, palettes and indexed pixel data. loadData fills the arrays from one byte block.
 * createImages then either decodes frames with a chosen palette into Images or shares another
 * palette's Images. drawGroup, drawPart and drawFrame draw those Images with optional mirroring.
 * decodeFrame expands one frame to ARGB in the shared pixelBuffer, which createImages reads before
 * it decodes the next frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Shared decode target of 3072 entries. Each decoded frame must fit in it, and the 1, 2 and 4
     * bit formats round the pixel count up to a whole byte's worth of pixels.
     */
    public static int[] pixelBuffer = new int[64 * 48];
    /**
     * Two bytes per frame, width then height, both unsigned; a zero in either marks a frame with
     * nothing to draw.
     */
    public byte[] frameSizes;
    public byte[] groupFrameCount;
    /**
     * Index of each group's first 6-byte record in partEntries; groupFrameCount holds how many
     * consecutive records belong to the group.
     */
    public short[] groupFirstEntry;
    public byte[] groupExtra;
    /**
     * Six bytes per part: the low 8 bits of the target, signed 16-bit x and y offsets, then an
     * attribute byte read by drawPart.
     */
    public byte[] partEntries;
    public byte[] pieceTypes;
    public short[] pieceOffsets;
    public byte[] boxData;
    public int[][] palettes;
    public int paletteCount;
    /**
     * Palette that decodeFrame reads and whose Images drawFrame draws; only createImages changes
     * it, and it puts the old value back before returning.
     */
    private int currentPalette;
    public short pixelFormat;
    public byte[] pixelData;
    /**
     * Start of each frame's bytes inside pixelData, stored as short and read back masked with
     * 0xFFFF so offsets up to 65535 work.
     */
    public short[] rowOffsets;
    public Image[][] images;

    /**
     * Parses the block starting at offset: six skipped bytes, then sections, each led by a
     * little-endian 16-bit count. Any exception, such as reading past the end, ends parsing
     * silently and leaves the fields set so far.
     */
    public final void loadData(byte[] data, int offset) {
        try {
            System.gc();

            ++offset;
            ++offset;
            ++offset;
            ++offset;
            ++offset;
            ++offset;
            // A width byte and a height byte per frame, so this section is the count times 2
            // bytes.
            short frameCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if(frameCount > 0) {
                this.frameSizes = new byte[frameCount << 1];
                System.arraycopy(data, offset, this.frameSizes, 0, this.frameSizes.length);
                offset += this.frameSizes.length;
            }

            short partCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if(partCount > 0) {
                this.partEntries = new byte[partCount * 6];
                System.arraycopy(data, offset, this.partEntries, 0, this.partEntries.length);
                offset += this.partEntries.length;
            }

            short groupCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if(groupCount > 0) {
                this.groupFrameCount = new byte[groupCount];
                this.groupFirstEntry = new short[groupCount];

                // Each group record is 4 bytes: part count, one ignored byte and a 16-bit first
                // part index. After all the records come 4 more bytes per group, which are copied
                // into groupExtra.
                for(int group = 0; group < groupCount; ++group) {
                    this.groupFrameCount[group] = data[offset++];
                    ++offset;
                    this.groupFirstEntry[group] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                }

                int extraLength = groupCount << 2;
                this.groupExtra = new byte[extraLength];

                for(int i = 0; i < extraLength; ++i) {
                    this.groupExtra[i] = data[offset++];
                }
            }

            short boxCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if(boxCount > 0) {
                this.boxData = new byte[boxCount * 5];
                System.arraycopy(data, offset, this.boxData, 0, this.boxData.length);
                offset += this.boxData.length;
            }

            short pieceCount = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if(pieceCount > 0) {
                this.pieceTypes = new byte[pieceCount];
                this.pieceOffsets = new short[pieceCount];

                // Piece records also take 4 bytes: type, an ignored byte, then a 16-bit offset.
                for(int piece = 0; piece < pieceCount; ++piece) {
                    this.pieceTypes[piece] = data[offset++];
                    ++offset;
                    this.pieceOffsets[piece] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                }
            }

            // Palettes and pixels are read only when there are frames; with none, parsing stops
            // after the pieces.
            if(frameCount <= 0) {
                System.gc();
            } else {
                short paletteFormat = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                this.paletteCount = data[offset++] & 255;
                int colorCount = data[offset++] & 255;
                // Holds 16 slots whatever paletteCount is; the loop fills the first paletteCount
                // of them.
                this.palettes = new int[16][];

                for(int palette = 0; palette < this.paletteCount; ++palette) {
                    this.palettes[palette] = new int[colorCount];

                    // An unrecognised format reads no color bytes, leaving that palette all zero
                    // and offset unchanged.
                    switch(paletteFormat) {
                        case 17476:
                            // 16-bit ARGB4444, each nibble widened to a full byte
                            for(int color = 0; color < colorCount; ++color) {
                                int value = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
                                // Each 4-bit channel n becomes n * 17, so 0xF0A5 gives 0xFF00AA55.
                                this.palettes[palette][color] = (value & '\uf000') << 16 | (value & '\uf000') << 12 | (value & 3840) << 12 | (value & 3840) << 8 | (value & 240) << 8 | (value & 240) << 4 | (value & 15) << 4 | value & 15;
                            }
                            break;
                        case -30584:
                            // 32-bit ARGB, little endian
                            for(int color = 0; color < colorCount; ++color) {
                                this.palettes[palette][color] = data[offset++] & 255 | ((data[offset++] & 255) << 8 | ((data[offset++] & 255) << 16 | (data[offset++] & 255) << 24));
                            }
                            break;
                        default:
                            break;
                    }
                }

                this.pixelFormat = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                if(frameCount > 0) {
                    this.rowOffsets = new short[frameCount];
                    int totalLength = 0;
                    // The first pass walks the length-prefixed frame records to find each frame's
                    // start and the total, so pixelData is allocated once. Lengths 10 and 20 give
                    // starts 0 and 10 and 30 bytes in all.
                    int scan = offset;

                    for(int frame = 0; frame < frameCount; ++frame) {
                        short length = (short)((data[scan++] & 255) + ((data[scan++] & 255) << 8));
                        this.rowOffsets[frame] = (short)totalLength;
                        scan += length;
                        totalLength += length;
                    }

                    this.pixelData = new byte[totalLength];

                    // The second pass reads the same records again from offset and copies each
                    // frame's bytes to its start.
                    for(int frame = 0; frame < frameCount; ++frame) {
                        short length = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                        System.arraycopy(data, offset, this.pixelData, this.rowOffsets[frame] & '\uffff', length);
                        offset += length;
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds Images for frames first through last in slot palette, where a last of -1 means the
     * final frame. With sourcePalette 0 or more it only copies that slot's Image references, so
     * that slot's array must already exist. Otherwise it decodes each frame with palette's colors.
     */
    public final void createImages(int palette, int first, int last, int sourcePalette) {
        if(this.frameSizes != null) {
            if(last == -1) {
                last = (this.frameSizes.length >> 1) - 1;
            }

            // The outer array has one slot per loaded palette, so palette must be below
            // paletteCount.
            if(this.images == null) {
                this.images = new Image[this.paletteCount][];
            }

            if(this.images[palette] == null) {
                this.images[palette] = new Image[this.frameSizes.length >> 1];
            }

            if(sourcePalette >= 0) {
                for(int frame = first; frame <= last; ++frame) {
                    this.images[palette][frame] = this.images[sourcePalette][frame];
                }
            } else {
                // decodeFrame reads currentPalette, so it is switched for the loop and restored
                // after.
                int savedPalette = this.currentPalette;
                this.currentPalette = palette;
                System.gc();

                for(int frame = first; frame <= last; ++frame) {
                    int sizeIndex = frame << 1;
                    int width = this.frameSizes[sizeIndex] & 255;
                    int height = this.frameSizes[sizeIndex + 1] & 255;
                    int[] pixels;
                    // Frames with zero width or height, or that decode to null, keep a null Image,
                    // which drawFrame skips.
                    if(width > 0 && height > 0 && (pixels = this.decodeFrame(frame, 0)) != null) {
                        boolean hasAlpha = false;
                        int pixelCount = width * height;

                        // The Image is made with alpha only if some pixel's top byte is not 0xFF;
                        // a fully opaque frame gets an opaque Image.
                        for(int i = 0; i < pixelCount; ++i) {
                            if((pixels[i] & -16777216) != -16777216) {
                                hasAlpha = true;
                                break;
                            }
                        }

                        this.images[palette][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
                    }
                }

                System.gc();
                this.currentPalette = savedPalette;
            }

            System.gc();
        }
    }

    /**
     * Draws each part of the group in record order, so later parts land on top of earlier ones.
     */
    public final void drawGroup(Graphics graphics, int group, int x, int y, int flags, int reservedA, int reservedB) {
        int partCount = this.groupFrameCount[group] & 255;

        for(int part = 0; part < partCount; ++part) {
            this.drawPart(graphics, group, part, x, y, flags, reservedA, reservedB);
        }

    }

    public final void drawPart(Graphics graphics, int group, int part, int x, int y, int flags, int reservedA, int reservedB) {
        // The parts of a group are consecutive 6-byte records starting at groupFirstEntry.
        int entry = (this.groupFirstEntry[group] + part) * 6;
        short offsetX = (short)(this.partEntries[entry + 1] & 255 | (this.partEntries[entry + 2] & 255) << 8);
        short offsetY = (short)(this.partEntries[entry + 3] & 255 | (this.partEntries[entry + 4] & 255) << 8);
        int attributes = this.partEntries[entry + 5] & 255;
        // Attribute bits 6 and 7 become bits 8 and 9 of the target, so a byte of 5 with attributes
        // 0x40 names frame or group 261.
        int target = (this.partEntries[entry] & 255) | (attributes & 192) << 2;
        // Flag bit 0 mirrors the x offset and bit 1 mirrors the y offset around the anchor.
        if((flags & 1) != 0) {
            x -= offsetX;
        } else {
            x += offsetX;
        }

        if((flags & 2) != 0) {
            y -= offsetY;
        } else {
            y += offsetY;
        }

        // A group target is drawn recursively, with the flags toggled by the attribute's low four
        // bits, so mirroring accumulates through nesting.
        if((attributes & 16) != 0) {
            // the part refers to another group rather than a single frame
            this.drawGroup(graphics, target, x, y, flags ^ attributes & 15, reservedA, reservedB);
        } else {
            // A mirrored frame is also shifted by its own size so it covers the mirror image of
            // its unmirrored span: x 100, offset 10 and width 16 draw at 74, covering 74 to 90
            // instead of 110 to 126.
            if((flags & 1) != 0) {
                x -= this.frameSizes[target << 1] & 255;
            }

            if((flags & 2) != 0) {
                y -= this.frameSizes[(target << 1) + 1] & 255;
            }

            // Frames get the same toggled flags, so a part with bit 0 set under a mirrored parent
            // draws unmirrored.
            this.drawFrame(graphics, target, x, y, flags ^ attributes & 15);
        }

    }

    /**
     * Draws the frame's Image for currentPalette with its top-left corner at (x, y); a missing
     * Image or an empty frame draws nothing.
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
        int sizeIndex = frame << 1;
        int frameWidth = this.frameSizes[sizeIndex] & 255;
        int frameHeight = this.frameSizes[sizeIndex + 1] & 255;
        if(frameWidth > 0 && frameHeight > 0) {
            Image image = null;
            if(this.images != null && this.currentPalette < this.images.length && this.images[this.currentPalette] != null) {
                image = this.images[this.currentPalette][frame];
            }

            if(image == null) {
                return;
            }

            int width = image.getWidth();
            int height = image.getHeight();
            // bit 0 flips horizontally (mirror), bit 1 vertically (mirror + rotate 180)
            if((flags & 1) != 0) {
                if((flags & 2) != 0) {
                    graphics.drawRegion(image, 0, 0, width, height, 3, x, y, 0);
                    return;
                }

                graphics.drawRegion(image, 0, 0, width, height, 2, x, y, 0);
                return;
            }

            if((flags & 2) != 0) {
                graphics.drawRegion(image, 0, 0, width, height, 1, x, y, 0);
                return;
            }

            graphics.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
        }

    }

    /**
     * Expands one frame's palette indices into pixelBuffer as ARGB, row after row with no per-row
     * padding, and returns that shared buffer. It returns null when no pixel data was loaded or
     * when the current palette slot is empty.
     */
    private final int[] decodeFrame(int frame, int mode) {
        if(this.pixelData != null && this.rowOffsets != null) {
            int sizeIndex = frame << 1;
            int width = this.frameSizes[sizeIndex] & 255;
            int height = this.frameSizes[sizeIndex + 1] & 255;
            int[] out = pixelBuffer;
            int[] palette = this.palettes[this.currentPalette];
            if(palette == null) {
                return null;
            } else {
                byte[] data;
                int src;
                int dst;
                int end;
                if(this.pixelFormat == 512) {
                    // 1 bit per pixel
                    data = this.pixelData;
                    src = this.rowOffsets[frame] & '\uffff';
                    dst = 0;

                    // Bits are taken most significant first, eight pixels per byte, so 0xA0 gives
                    // indices 1, 0, 1, 0, 0, 0, 0, 0.
                    for(end = width * height; dst < end; ++src) {
                        out[dst++] = palette[data[src] >> 7 & 1];
                        out[dst++] = palette[data[src] >> 6 & 1];
                        out[dst++] = palette[data[src] >> 5 & 1];
                        out[dst++] = palette[data[src] >> 4 & 1];
                        out[dst++] = palette[data[src] >> 3 & 1];
                        out[dst++] = palette[data[src] >> 2 & 1];
                        out[dst++] = palette[data[src] >> 1 & 1];
                        out[dst++] = palette[data[src] & 1];
                    }
                } else {
                    if(this.pixelFormat == 1024) {
                        // 2 bits per pixel
                        data = this.pixelData;
                        src = this.rowOffsets[frame] & '\uffff';
                        dst = 0;

                        // Two bits per pixel, high pair first, so 0x1B gives 0, 1, 2, 3.
                        for(end = width * height; dst < end; ++src) {
                            out[dst++] = palette[data[src] >> 6 & 3];
                            out[dst++] = palette[data[src] >> 4 & 3];
                            out[dst++] = palette[data[src] >> 2 & 3];
                            out[dst++] = palette[data[src] & 3];
                        }
                    } else if(this.pixelFormat == 5632) {
                        // 4 bits per pixel
                        data = this.pixelData;
                        src = this.rowOffsets[frame] & '\uffff';
                        dst = 0;

                        // The high nibble is the left pixel, so 0x3C gives 3 then 12.
                        for(end = width * height; dst < end; ++src) {
                            out[dst++] = palette[data[src] >> 4 & 15];
                            out[dst++] = palette[data[src] & 15];
                        }
                    } else if(this.pixelFormat == 22018) {
                        // 8 bits per pixel
                        data = this.pixelData;
                        src = this.rowOffsets[frame] & '\uffff';
                        dst = 0;

                        for(end = width * height; dst < end; ++dst) {
                            out[dst] = palette[data[src++] & 255];
                        }
                    } else if(this.pixelFormat == 10225) {
                        // run-length encoded: a byte above 127 repeats the following index (byte - 128) times
                        data = this.pixelData;
                        src = this.rowOffsets[frame] & '\uffff';
                        dst = 0;
                        end = width * height;

                        // Bytes 0x83 0x05 0x02 give three pixels of color 5, then one of color 2.
                        // Literal indices are limited to 0 to 127.
                        while(dst < end) {
                            int value = data[src++] & 255;
                            if(value > 127) {
                                int color = palette[data[src++] & 255];
                                value -= 128;

                                while(value-- > 0) {
                                    out[dst++] = color;
                                }
                            } else {
                                out[dst++] = palette[value];
                            }
                        }
                    }
                }

                return out;
            }
        } else {
            return null;
        }
    }
}
