package com.solreno.voidlauncher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

class FadingImageCanvas$4 implements Runnable
{
    final IImageProvider provider;
    final FadingImageCanvas owner;

    FadingImageCanvas$4 (FadingImageCanvas owner, IImageProvider provider)
    {
        this.owner = owner;
        this.provider = provider;
    }

    @Override
    public void run ()
    {
        try
        {
            // Reads the cache for the owner's current type. Every failure is swallowed, and
            // ImageIO.read gives null for an unrecognised format.
            owner.DEFAULT = ImageIO.read (provider.getCache (owner.type));
            // normalize the cached default image to 200x170
            if (owner.DEFAULT != null && owner.DEFAULT.getWidth (null) != 200)
            {
                try
                {
                    // Only the width is tested, so a 200-wide image of any height is kept. The
                    // resized result is opaque RGB.
                    owner.DEFAULT = FadingImageCanvas.resizeImage (owner.DEFAULT, 200, 170);
                } catch (IOException ex)
                {
                    Logger.getLogger (FadingImageCanvas.class.getName()).log (Level.SEVERE, null, ex);
                }
            }
        } catch (Throwable e)
        {
        }
    }
}
