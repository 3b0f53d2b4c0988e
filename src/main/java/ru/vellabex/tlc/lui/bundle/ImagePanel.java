/*
 * Shows one image at the panel's top-left corner and reports the image's pixel size as its
 * minimum, maximum, preferred and current size. The size is measured once at construction, so
 * layouts neither stretch nor shrink the panel.
 */
package ru.vellabex.tlc.lui.bundle;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel {

    private final Image mImage;
    private final Dimension mDim;

    public ImagePanel(BufferedImage pImage) {
        mImage = pImage;
        mDim = new Dimension(mImage.getWidth(null), mImage.getHeight(null));
    }

    public ImagePanel(String pImageResource) {
        mImage = ResourceReader.getImageResource(pImageResource);
        mDim = new Dimension(mImage.getWidth(null), mImage.getHeight(null));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(mImage, 0, 0, this);
    }

    @Override
    public Dimension getMinimumSize() {
        return mDim;
    }

    @Override
    public Dimension getMaximumSize() {
        return mDim;
    }

    @Override
    public Dimension getPreferredSize() {
        return mDim;
    }

    /**
     * getSize is overridden as well, so any caller asking this component for its size gets the
     * image size, even if the layout gave it other bounds.
     */
    @Override
    public Dimension getSize() {
        return mDim;
    }
}
