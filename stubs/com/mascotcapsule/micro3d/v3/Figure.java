// Stand-in for the 3D engine (not the vendor's code): a placeholder figure that keeps its posture
// and texture and holds no model data.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private ActionTable actionTable;
    private int action;
    private int frame;
    private Texture texture;

    public Figure(byte[] data) {
        if (data == null) {
            throw new NullPointerException("data");
        }
        if (data.length == 0) {
            throw new IllegalArgumentException("empty figure data");
        }
    }

    public void setPosture(ActionTable table, int action, int frame) {
        if (table == null) {
            throw new NullPointerException("table");
        }
        this.actionTable = table;
        this.action = action;
        this.frame = frame;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void dispose() {
        actionTable = null;
        texture = null;
        action = 0;
        frame = 0;
    }
}
