// Stand-in for the 3D engine (not the vendor's code): a light that only stores its values.
package com.mascotcapsule.micro3d.v3;

public class Light {
    private Vector3D direction;
    private int directionalIntensity;
    private int ambientIntensity;

    public Light(Vector3D direction, int directionalIntensity, int ambientIntensity) {
        this.direction = direction;
        this.directionalIntensity = directionalIntensity;
        this.ambientIntensity = ambientIntensity;
    }
}
