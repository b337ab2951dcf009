// Stand-in for the 3D engine (not the vendor's code): render settings that are only stored.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private boolean transparency;

    public Effect3D() {
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
