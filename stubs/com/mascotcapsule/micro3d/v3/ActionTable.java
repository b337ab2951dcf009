// Stand-in for the 3D engine (not the vendor's code). Data: little-endian 16-bit action count, then
// one little-endian 16-bit frame count per action. Frame counts are reported as 16.16 fixed point.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    private int[] frames;

    public ActionTable(byte[] data) {
        if (data == null) {
            throw new NullPointerException("data");
        }
        if (data.length < 2) {
            throw new IllegalArgumentException("action table too short");
        }
        int count = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        if (data.length < 2 + count * 2) {
            throw new IllegalArgumentException("action table too short");
        }
        frames = new int[count];
        for (int i = 0; i < count; i++) {
            int p = 2 + i * 2;
            frames[i] = (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8);
        }
    }

    public int getNumActions() {
        return frames.length;
    }

    /** Frame count of the action, shifted left by 16. */
    public int getNumFrames(int action) {
        if (action < 0 || action >= frames.length) {
            throw new IllegalArgumentException("action " + action);
        }
        return frames[action] << 16;
    }
}
