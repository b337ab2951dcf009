// Stand-in for the 3D engine (not the vendor's code): keeps the screen centre, the transform
// (the reference given, returned as is) and the perspective values; computes nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private int centerX;
    private int centerY;
    private AffineTrans affineTrans;
    private int perspectiveNear;
    private int perspectiveFar;
    private int perspectiveAngle;

    public FigureLayout() {
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setAffineTrans(AffineTrans trans) {
        affineTrans = trans;
    }

    /** The transform last given to setAffineTrans, or null if none was given. */
    public AffineTrans getAffineTrans() {
        return affineTrans;
    }

    public void setPerspective(int near, int far, int angle) {
        perspectiveNear = near;
        perspectiveFar = far;
        perspectiveAngle = angle;
    }
}
