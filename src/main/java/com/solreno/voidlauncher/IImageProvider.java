package com.solreno.voidlauncher;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Supplies a picture in two types: 0 the main image, any other value the tile.
 */
public interface IImageProvider {

    File getCache(int type);

    BufferedImage getMainImage(IImageLoadDelayedCallback fic);

    BufferedImage getTileImage(IImageLoadDelayedCallback fic);

    void callback(BufferedImage image, int type, IImageLoadDelayedCallback fic);

    BufferedImage getFallback(IImageLoadDelayedCallback fic);

    class DefaultGrabber {

        /**
         * A blank picture shown until the real one is loaded: 318x150 for the main image, 230x150
         * for the tile.
         */
        public static BufferedImage getDefault(IImageProvider provider, int type) {
            return new BufferedImage(type == 0 ? 318 : 230, 150, BufferedImage.TYPE_INT_ARGB);
        }
    }
}
