package com.solreno.voidlauncher;

import java.awt.Graphics;

class FadingImageCanvas$2 implements Runnable
{
    final Graphics graphics;
    final FadingImageCanvas owner;

    FadingImageCanvas$2 (FadingImageCanvas owner, Graphics graphics)
    {
        this.owner = owner;
        this.graphics = graphics;
    }

    @Override
    public void run ()
    {
        // Marks this thread as VoidLauncher.renderThread before _paint runs with the captured
        // Graphics.
        VoidLauncher.renderThread = Thread.currentThread();
        owner._paint (graphics);
    }
}
