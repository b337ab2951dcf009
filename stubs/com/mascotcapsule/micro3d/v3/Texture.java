// Stand-in for the 3D engine (not the vendor's code): checks the in-memory 8-bit BMP header and
// keeps its width and height; holds no pixels.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    private int width;
    private int height;

    public Texture(byte[] bmp, boolean forModel) {
        if (bmp == null) {
            throw new NullPointerException("bmp");
        }
        if (bmp.length < 26 || bmp[0] != 'B' || bmp[1] != 'M') {
            throw new IllegalArgumentException("not a BMP");
        }
        width = readInt(bmp, 18);
        height = readInt(bmp, 22);
    }

    public void dispose() {
        width = 0;
        height = 0;
    }

    private static int readInt(byte[] b, int p) {
        return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8) | ((b[p + 2] & 0xff) << 16) | ((b[p + 3] & 0xff) << 24);
    }
}
