/*
 * Shows a modal status dialog for one sensor when its view is clicked. The message is built from
 * the Controller's alarm state at that sensor's index.
 */
package gui;

import app.model.Controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.jhd.blumifant1.R;

public class SensorStatusClickListener implements View.OnClickListener {

    private final int sensorIndex;
    private final Controller sensorStore;

    public SensorStatusClickListener(final Controller sensorStore, final int sensorIndex) {
        this.sensorIndex = sensorIndex;
        this.sensorStore = sensorStore;
    }

    private void showStatusDialog(String statusString, final Context context){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Indexes start at 0 but the title counts from 1, so index 0 shows as sensor 1.
        alertDialogBuilder.setTitle("Status Sensor " + (sensorIndex + 1));
        alertDialogBuilder.setMessage(statusString);
        // With cancelable false, back or an outside tap won't close the dialog; only OK does.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
        });
        AlertDialog alert  = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onClick(View view) {
        String stateString = "";
        if( !sensorStore.hasAlarm(sensorIndex) ) {
            // No current alert.
            stateString = view.getContext().getString(R.string.KeineStoerung);
        }
        else {
            // The flag text is only added when hasAlarm is true. If an alarm is reported but this
            // flag and the pump light are both false, the message is empty.
            if( sensorStore.alarmFlags.get(sensorIndex).getValue() ) {
                stateString += view.getContext().getString(R.string.MaxBewaesserungsZeitUeberschritten);
            }
        }

        // This check runs whatever hasAlarm returned, so the pump text can follow the no-fault
        // text.
        if( sensorStore.alarmLights.get(sensorIndex).getValue() ) {
            stateString += view.getContext().getString(R.string.PumpeHatKeinWasser);
        }

        showStatusDialog(stateString, view.getContext());
    }
}
