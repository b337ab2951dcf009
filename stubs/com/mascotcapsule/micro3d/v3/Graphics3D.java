// Stand-in for the 3D engine (not the vendor's code): a renderer that draws nothing and only
// remembers which Graphics is bound.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics bound;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        bound = g;
    }

    public void release(Graphics g) {
        bound = null;
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }
}
