package com.solreno.voidlauncher;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.List;

/**
 * Receives a picture that an IImageProvider loads later, from its cache or a download.
 */
public interface IImageLoadDelayedCallback {

    void callback(BufferedImage image, IImageProvider provider, int type);

    void setType(int type);

    void setIconDirectly(BufferedImage image, IImageProvider provider);

    void setIcon(List<URI> uris, IImageProvider provider, IImageLoadDelayedCallback cb);
}
