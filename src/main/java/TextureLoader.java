/*
 * Loads two indexed textures and hands out Micro3D Texture objects for them, one per texture and
 * palette. loadTextures must run first: it parses entries 0 and 1 of the /textures resource into
 * index arrays and RGB565 palettes, and it sizes the cache. getTexture builds a texture on first
 * request by writing an 8-bit BMP with the chosen palette, then caches it. releaseTexture disposes
 * one, so a later request rebuilds it.
 */
import com.mascotcapsule.micro3d.v3.Texture;

public final class TextureLoader {
    private static TextureLoader[] instances;
    private static Texture[][] textureCache;
    private short[][] paletteColors;
    private byte[] pixelIndices;
    private int width;
    private int height;

    public static final void loadTextures() {
        instances = new TextureLoader[2];
        textureCache = new Texture[2][];
        GolfCanvas.loadResource("/textures", true);

        // A texture that fails to parse is skipped, leaving its cache row unset.
        for(int i = 0; i < 2; ++i) {
            try {
                instances[i] = new TextureLoader();
                instances[i].parseHeader(GolfCanvas.getResource(i, false));
                textureCache[i] = new Texture[instances[i].getPaletteCount()];
            } catch (Exception ignored) {
            }
        }

        GolfCanvas.releaseResource();
    }

    /**
     * Returns null before loadTextures runs, or for an id or palette outside the cache. A failed
     * build is logged and stays null, so the next call tries again.
     */
    public static final Texture getTexture(int id, int palette, boolean biLinear) {
        if(textureCache == null) {
            return null;
        } else if(id >= 0 && id < textureCache.length) {
            if(palette >= 0 && palette < textureCache[id].length) {
                if(textureCache[id][palette] != null) {
                    return textureCache[id][palette];
                } else {
                    try {
                        textureCache[id][palette] = new Texture(instances[id].buildBitmap(palette), biLinear);
                        System.gc();
                    } catch (Exception e) {
                        System.out.println("Exception " + e + " in cGame.getTexture. Id=" + id + " palette=" + palette);
                        System.out.println(e.getMessage());
                    }

                    return textureCache[id][palette];
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static final void releaseTexture(int id, int palette) {
        if(textureCache == null) {
            return;
        } else if(textureCache[id] == null) {
            return;
        } else if(textureCache[id][palette] == null) {
            return;
        } else {
            textureCache[id][palette].dispose();
            textureCache[id][palette] = null;
            System.gc();
        }
    }

    private TextureLoader() {
    }

    /**
     * Reads little-endian signed 16 bits; callers mask with 0xFFFF where the value is unsigned.
     */
    public final short readShort(byte[] data, int offset) {
        return (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
    }

    private final void parseHeader(byte[] data) {
        int offset = 0;
        // Header: a 16-bit length that is doubled, width, height, a palette count byte, then a
        // 16-bit format. The format's bits 8 to 11 are bits per pixel and its low byte is colors
        // minus one, so format 0x0403 means 4 bits and 4 colors.
        int packedLength = (this.readShort(data, offset) & '\uffff') << 1;
        ++offset;
        ++offset;
        this.width = this.readShort(data, offset);
        ++offset;
        ++offset;
        this.height = this.readShort(data, offset);
        ++offset;
        ++offset;
        int paletteCount = data[offset] & 255;
        this.paletteColors = new short[paletteCount][];
        ++offset;
        int format = this.readShort(data, offset) & '\uffff';
        ++offset;
        ++offset;
        int bitsPerPixel = format >> 8 & 15;
        int colorCount = (format & 255) + 1;
        // The format's top nibble is ORed into the doubled length, so a stored 100 with top nibble
        // 1 gives 201 packed bytes.
        int packedCount = packedLength | format >> 12 & 15;

        for(int palette = 0; palette < paletteCount; ++palette) {
            this.paletteColors[palette] = new short[colorCount];

            for(int color = 0; color < colorCount; ++color) {
                this.paletteColors[palette][color] = this.readShort(data, offset);
                ++offset;
                ++offset;
            }
        }

        // unpack bitsPerPixel-wide indices into one byte per pixel
        this.pixelIndices = new byte[this.width * this.height];
        int bitCount = 0;
        int carry = 0;
        int written = 0;

        // Indices are packed least significant bit first and may straddle bytes; leftover high
        // bits carry into the next index. With 4 bits per pixel, byte 0x3A yields 0xA then 0x3.
        for(int i = 0; i < packedCount; ++i) {
            ++written;
            int value = carry & (1 << bitCount) - 1;
            int next = data[offset++] & 255;
            value = (value & 255) | (next & (1 << bitsPerPixel - bitCount) - 1) << bitCount;
            this.pixelIndices[written - 1] = (byte)(value & 255);
            carry = (next >> bitsPerPixel - bitCount) & 255;

            for(bitCount += 8 - bitsPerPixel; bitCount >= bitsPerPixel; bitCount -= bitsPerPixel) {
                ++written;
                int rest = carry & 255;
                this.pixelIndices[written - 1] = (byte)(rest & (1 << bitsPerPixel) - 1);
                carry = (rest >> bitsPerPixel) & 255;
            }
        }

    }

    /**
     * Writes an uncompressed 8-bit BMP: a 14-byte file header, a 40-byte info header and 256
     * four-byte palette entries, which gives the 1078-byte pixel offset. The pixel rows follow
     * back to back with no padding.
     */
    private final byte[] buildBitmap(int palette) {
        int pos = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        // 8-bit BMP: file header, 40-byte info header, 256-entry palette, then pixel rows
        byte[] bitmap = new byte[1078 + this.pixelIndices.length];

        try {
            ++pos;
            bitmap[0] = 66;
            ++pos;
            bitmap[1] = 77;
            this.writeInt(bitmap, 2, bitmap.length);
            pos += 4;
            this.writeInt(bitmap, 6, 0);
            pos += 4;
            this.writeInt(bitmap, 10, 1078);
            pos += 4;
            this.writeInt(bitmap, 14, 40);
            pos += 4;
            this.writeInt(bitmap, 18, this.width);
            pos += 4;
            this.writeInt(bitmap, 22, this.height);
            pos += 4;
            ++pos;
            bitmap[26] = 1;
            ++pos;
            bitmap[27] = 0;
            ++pos;
            bitmap[28] = 8;
            ++pos;
            bitmap[29] = 0;
            this.writeInt(bitmap, 30, 0);
            pos += 4;
            this.writeInt(bitmap, 34, 0);
            pos += 4;
            this.writeInt(bitmap, 38, 0);
            pos += 4;
            this.writeInt(bitmap, 42, 0);
            pos += 4;
            this.writeInt(bitmap, 46, 256);
            pos += 4;
            this.writeInt(bitmap, 50, 0);
            pos += 4;

            // RGB565 is widened to BGR plus a zero byte, so 0xF800 becomes 0, 0, 248, 0. Entries
            // past the palette's length repeat the last converted color, or zero if there is none.
            int i;
            for(i = 0; i < 256; ++i) {
                if(i < this.paletteColors[palette].length) {
                    red = (this.paletteColors[palette][i] >> 11) & 31;
                    green = (this.paletteColors[palette][i] >> 5) & 63;
                    blue = this.paletteColors[palette][i] & 31;
                }

                bitmap[pos++] = (byte)(blue << 3);
                bitmap[pos++] = (byte)(green << 2);
                bitmap[pos++] = (byte)(red << 3);
                bitmap[pos++] = 0;
            }

            // BMP rows are stored bottom-up
            for(i = this.height - 1; i >= 0; --i) {
                for(int x = 0; x < this.width; ++x) {
                    bitmap[pos++] = this.pixelIndices[i * this.width + x];
                }
            }
        } catch (Exception e) {
            System.out.println("Exception " + e + " in IndexedTexture.getBitmap");
        }

        return bitmap;
    }

    private final int getPaletteCount() {
        return this.paletteColors.length;
    }

    /**
     * Stores value little-endian in four bytes.
     */
    private final void writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte)(value & 255);
        data[offset++] = (byte)(value >> 8 & 255);
        data[offset++] = (byte)(value >> 16 & 255);
        data[offset] = (byte)(value >> 24 & 255);
    }
}
