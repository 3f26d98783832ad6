package com.solreno.voidlauncher;

/**
 * Only the type of FadingImageCanvas.imageDownloader; the canvas downloads its pictures itself.
 */
public class ImageDownloader {
}
