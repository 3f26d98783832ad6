package com.solreno.voidlauncher;

/**
 * Updates the progress window on the event queue: the text when one is given, then a negative value
 * makes the bar indeterminate, otherwise the value is its maximum or its position.
 */
public class ProgressbarUpdater implements Runnable {

    final String text;
    final boolean maximum;
    final int value;

    public ProgressbarUpdater(String text, boolean maximum, int value) {
        this.text = text;
        this.maximum = maximum;
        this.value = value;
    }

    @Override
    public void run() {
        ModPackLoading loading = ModPackLoading.instance();
        if (loading == null) {
            return;
        }
        if (text != null) {
            loading.jLabel1.setText(text);
        }
        if (value < 0) {
            loading.jProgressBar1.setIndeterminate(true);
        } else {
            loading.jProgressBar1.setIndeterminate(false);
            if (maximum) {
                loading.jProgressBar1.setMaximum(value);
            } else {
                loading.jProgressBar1.setValue(value);
            }
        }
    }
}
