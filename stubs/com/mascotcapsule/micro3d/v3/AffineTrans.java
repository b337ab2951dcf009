// Stand-in for the 3D engine (not the vendor's code): a 3x4 transform. The 3x3 rotation part is
// fixed point with 4096 = 1.0; the translation m03, m13, m23 is in plain units. A new one is all zero.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public void setIdentity() {
        m00 = 4096; m01 = 0;    m02 = 0;    m03 = 0;
        m10 = 0;    m11 = 4096; m12 = 0;    m13 = 0;
        m20 = 0;    m21 = 0;    m22 = 4096; m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** this = this * b, so b is applied first. b may be this. */
    public void mul(AffineTrans b) {
        long a00 = m00, a01 = m01, a02 = m02, a03 = m03;
        long a10 = m10, a11 = m11, a12 = m12, a13 = m13;
        long a20 = m20, a21 = m21, a22 = m22, a23 = m23;
        long b00 = b.m00, b01 = b.m01, b02 = b.m02, b03 = b.m03;
        long b10 = b.m10, b11 = b.m11, b12 = b.m12, b13 = b.m13;
        long b20 = b.m20, b21 = b.m21, b22 = b.m22, b23 = b.m23;
        m00 = (int) ((a00 * b00 + a01 * b10 + a02 * b20) >> 12);
        m01 = (int) ((a00 * b01 + a01 * b11 + a02 * b21) >> 12);
        m02 = (int) ((a00 * b02 + a01 * b12 + a02 * b22) >> 12);
        m03 = (int) (((a00 * b03 + a01 * b13 + a02 * b23) >> 12) + a03);
        m10 = (int) ((a10 * b00 + a11 * b10 + a12 * b20) >> 12);
        m11 = (int) ((a10 * b01 + a11 * b11 + a12 * b21) >> 12);
        m12 = (int) ((a10 * b02 + a11 * b12 + a12 * b22) >> 12);
        m13 = (int) (((a10 * b03 + a11 * b13 + a12 * b23) >> 12) + a13);
        m20 = (int) ((a20 * b00 + a21 * b10 + a22 * b20) >> 12);
        m21 = (int) ((a20 * b01 + a21 * b11 + a22 * b21) >> 12);
        m22 = (int) ((a20 * b02 + a21 * b12 + a22 * b22) >> 12);
        m23 = (int) (((a20 * b03 + a21 * b13 + a22 * b23) >> 12) + a23);
    }

    /** Sets the rotation part to a rotation about x; the translation is kept. */
    public void rotationX(int angle) {
        int c = Util3D.cos(angle), s = Util3D.sin(angle);
        m00 = 4096; m01 = 0; m02 = 0;
        m10 = 0;    m11 = c; m12 = -s;
        m20 = 0;    m21 = s; m22 = c;
    }

    /** Sets the rotation part to a rotation about y; the translation is kept. */
    public void rotationY(int angle) {
        int c = Util3D.cos(angle), s = Util3D.sin(angle);
        m00 = c;  m01 = 0;    m02 = s;
        m10 = 0;  m11 = 4096; m12 = 0;
        m20 = -s; m21 = 0;    m22 = c;
    }

    /** Sets the rotation part to a rotation about z; the translation is kept. */
    public void rotationZ(int angle) {
        int c = Util3D.cos(angle), s = Util3D.sin(angle);
        m00 = c; m01 = -s; m02 = 0;
        m10 = s; m11 = c;  m12 = 0;
        m20 = 0; m21 = 0;  m22 = 4096;
    }

    /**
     * View matrix of a camera at position looking along the direction look (not a target point).
     * Rows are the camera axes: z = look, x = look x up (screen right), y = z x x (screen down,
     * so up points up the screen). position maps to the origin; points ahead get positive z.
     * Throws IllegalArgumentException if look is zero or parallel to up.
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        double zx = look.x, zy = look.y, zz = look.z;
        double zl = Math.sqrt(zx * zx + zy * zy + zz * zz);
        if (zl == 0) {
            throw new IllegalArgumentException("look is zero");
        }
        zx /= zl; zy /= zl; zz /= zl;
        double xx = zy * up.z - zz * up.y;
        double xy = zz * up.x - zx * up.z;
        double xz = zx * up.y - zy * up.x;
        double xl = Math.sqrt(xx * xx + xy * xy + xz * xz);
        if (xl == 0) {
            throw new IllegalArgumentException("up is zero or parallel to look");
        }
        xx /= xl; xy /= xl; xz /= xl;
        double yx = zy * xz - zz * xy;
        double yy = zz * xx - zx * xz;
        double yz = zx * xy - zy * xx;
        m00 = fix(xx); m01 = fix(xy); m02 = fix(xz);
        m10 = fix(yx); m11 = fix(yy); m12 = fix(yz);
        m20 = fix(zx); m21 = fix(zy); m22 = fix(zz);
        long px = position.x, py = position.y, pz = position.z;
        m03 = (int) -((m00 * px + m01 * py + m02 * pz) >> 12);
        m13 = (int) -((m10 * px + m11 * py + m12 * pz) >> 12);
        m23 = (int) -((m20 * px + m21 * py + m22 * pz) >> 12);
    }

    private static int fix(double v) {
        return (int) Math.round(v * 4096.0);
    }
}
