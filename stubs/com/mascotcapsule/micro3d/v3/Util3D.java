// Stand-in for the 3D engine (not the vendor's code): fixed-point trig and integer square root,
// written from how the game calls it. Angles use 4096 units per full turn; results scale 1.0 to 4096.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    private Util3D() {
    }

    /** Sine of angle (4096 per turn), scaled by 4096; any int angle is accepted. */
    public static int sin(int angle) {
        return (int) Math.round(Math.sin((angle & 4095) * (Math.PI / 2048.0)) * 4096.0);
    }

    /** Cosine of angle (4096 per turn), scaled by 4096; any int angle is accepted. */
    public static int cos(int angle) {
        return (int) Math.round(Math.cos((angle & 4095) * (Math.PI / 2048.0)) * 4096.0);
    }

    /** Integer square root, rounded down; 0 for zero or negative input. */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt((double) value);
        while (r * r > value) {
            r--;
        }
        while ((r + 1) * (r + 1) <= value) {
            r++;
        }
        return (int) r;
    }
}
