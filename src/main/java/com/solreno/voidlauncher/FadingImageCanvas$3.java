package com.solreno.voidlauncher;

class FadingImageCanvas$3 implements Runnable
{
    final int x;
    final int y;
    final int w;
    final int h;
    final FadingImageCanvas owner;

    FadingImageCanvas$3(FadingImageCanvas owner, int x, int y, int w, int h) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    @Override
    public void run()
    {
        // Marks this thread as VoidLauncher.renderThread, then synchronously repaints only the
        // captured rectangle.
        VoidLauncher.renderThread = Thread.currentThread();
        owner.paintImmediately(x,
            y,
            w,
            h);
    }
}
