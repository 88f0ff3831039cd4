/*
 * Stand-in for the Nokia UI API (no registry serves it), drawing on MicroEmulator's Graphics. It names
 * MicroEmulator's classes, so the host must load the MIDlet with --usesystemclassloader.
 */
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics((J2SEDisplayGraphics) g);
    }

    public static Image createImage(int width, int height, int argb) {
        return new AlphaImage(width, height, argb);
    }

    /** A mutable image that keeps per-pixel alpha: the host's own mutable images are opaque RGB. */
    private static class AlphaImage extends J2SEMutableImage {

        private final BufferedImage image;

        AlphaImage(int width, int height, int argb) {
            super(width, height);
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(argb, true));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }

        public java.awt.Image getImage() {
            return image;
        }

        public Graphics getGraphics() {
            Graphics2D g = image.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }
    }
}
