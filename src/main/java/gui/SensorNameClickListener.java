package gui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 *Provide a click listener for the given context that edits a sensor name.
 */
public class SensorNameClickListener implements View.OnClickListener {

    private final Context context;

    public SensorNameClickListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onClick(final View view) {
        // Sensor names allow 10 where the Blumifant name allows 50, and no listener is passed, so
        // nothing is written to the device.
        new InputDialog(context, (TextView) view, "Sensor Name", 10, null).show();
    }
}
