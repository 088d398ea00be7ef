package com.selravo.notfall.service;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.selravo.notfall.R;

/**
 * The first tap relabels the close button to the confirm text and schedules a reset after 2000 ms.
 * A tap while the confirm text shows dismisses the window, and the button then takes no more taps.
 */
class ConfirmDismissListener implements View.OnClickListener {
    final FloatingCardWindowService service;
    final Button button;

    ConfirmDismissListener(FloatingCardWindowService service, Button button) {
        this.service = service;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        if (service.getResources().getString(R.string.confirm).equals(button.getText().toString())) {
            // A further tap while the window shrinks would remove it twice.
            button.setOnClickListener(null);
            service.dismissWithAnimation();
        } else {
            button.setText(service.getResources().getString(R.string.confirm));
            new Handler().postDelayed(new ResetButtonTask(this), 2000);
        }
    }
}
