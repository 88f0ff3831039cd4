/*
 * Stand-in for the Nokia UI API (no registry serves it), drawing on MicroEmulator's Graphics through the AWT
 * Graphics2D beneath it, which keeps alpha and clips. Pixels are shorts in format 4444: 4 bits each of alpha,
 * red, green and blue.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 0x2000;

    private final J2SEDisplayGraphics graphics;

    DirectGraphics(J2SEDisplayGraphics graphics) {
        this.graphics = graphics;
    }

    /** The colour, alpha included, of the Graphics fills and lines that follow. */
    public void setARGBColor(int argbColor) {
        graphics.getGraphics().setColor(new Color(argbColor, true));
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only FLIP_HORIZONTAL is honoured here; vertical flip and rotations in manipulation are
        // ignored, whereas Nokia's DirectGraphics applies them.
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            graphics.drawImage(img, x, y, anchor);
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        // The format argument is ignored and every short is read as 4444 ARGB, with only
        // horizontal flip taken from manipulation, whereas Nokia's implementation converts by
        // format and applies the other manipulations.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = toARGB(pixels[offset + row * scanlength + col]);
                if (!transparency) {
                    pixel |= 0xff000000;
                }
                int target = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                argb[row * width + target] = pixel;
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        graphics.getGraphics().drawImage(image, x, y, null);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                          int format) {
        // format is ignored here too, so pixels always come back as 4444 ARGB, not in the
        // requested format as Nokia's would.
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) graphics.getImage()).getImage();
        int left = x + graphics.getTranslateX();
        int top = y + graphics.getTranslateY();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = image.getRGB(left + col, top + row);
                pixels[offset + row * scanlength + col] = (short) (argb >>> 16 & 0xf000 | argb >>> 12 & 0xf00
                        | argb >>> 8 & 0xf0 | argb >>> 4 & 0xf);
            }
        }
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int[] xs = new int[nPoints];
        int[] ys = new int[nPoints];
        System.arraycopy(xPoints, xOffset, xs, 0, nPoints);
        System.arraycopy(yPoints, yOffset, ys, 0, nPoints);
        polygon(xs, ys, argbColor, true);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        polygon(new int[]{x1, x2, x3}, new int[]{y1, y2, y3}, argbColor, true);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        polygon(new int[]{x1, x2, x3}, new int[]{y1, y2, y3}, argbColor, false);
    }

    /** Draws in argbColor, leaving the Graphics' own colour as it was. */
    private void polygon(int[] xs, int[] ys, int argbColor, boolean fill) {
        Graphics2D g = graphics.getGraphics();
        Color color = g.getColor();
        g.setColor(new Color(argbColor, true));
        if (fill) {
            g.fillPolygon(xs, ys, xs.length);
        } else {
            g.drawPolygon(xs, ys, xs.length);
        }
        g.setColor(color);
    }

    private static int toARGB(short pixel) {
        int argb = 0;
        for (int shift = 12; shift >= 0; shift -= 4) {
            int nibble = pixel >> shift & 0xf;
            argb = argb << 8 | nibble << 4 | nibble;
        }
        return argb;
    }
}
