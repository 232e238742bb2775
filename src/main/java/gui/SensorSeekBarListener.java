/*
 * Stores the new setpoint only when the user releases the thumb, since dragging updates are
 * ignored, and writes it into the shared Controller's setpoint at sensorIndex.
 */
package gui;

import app.model.Controller;

import android.widget.SeekBar;

public class SensorSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final int sensorIndex;
    private final Controller sensorStore;

    public SensorSeekBarListener(final Controller sensorStore, final int sensorIndex) {
        this.sensorIndex = sensorIndex;
        this.sensorStore = sensorStore;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // ProgressConverter shifts nonzero progress up by one: progress 0 stays 0, while progress
        // 4 becomes setpoint 5.
        int newSollValue = ProgressConverter.toDisplayValue(seekBar.getProgress());
        sensorStore.setpoints.get(sensorIndex).setValue(newSollValue);
        // The bar is left indeterminate after the write.
        seekBar.setIndeterminate(true);
    }
}
