/*
 * Puts the close label back on the listener's button, undoing the confirm text set by the first
 * tap.
 */
package com.selravo.notfall.service;

import com.selravo.notfall.R;

class ResetButtonTask implements Runnable {
    final ConfirmDismissListener listener;

    ResetButtonTask(ConfirmDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.setText(listener.service.getResources().getText(
                R.string.close));
    }
}
