/*
 * Installs a custom toolbar layout in the activity's support action bar and shows a status word
 * there that is derived from the Controller's mode.
 */
package gui;

import app.model.Controller;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jhd.blumifant1.R;

/**
 * Change the top text of the main toolbar according to
 * Controller.mode.
 */
public class ToolbarStatusController {

    private TextView statusView;
    final AppCompatActivity activity;
    final Controller sensorStore;

    public ToolbarStatusController(final AppCompatActivity activity, final Controller sensorStore) {
        this.activity = activity;
        this.sensorStore = sensorStore;
        // The activity must already have a support action bar and content set, or these calls hit
        // null.
        ActionBar toolbar = activity.getSupportActionBar();
        toolbar.setCustomView(R.layout.blumifant_toolbar);
        toolbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        statusView = activity.findViewById(R.id.textViewToolbarStatus);
        // Shows "?" until updateStatus is first called. The constructor registers nothing on the
        // mode, so the owner must call updateStatus after each change.
        statusView.setText("?");
    }

    public void updateStatus(){
        // A null mode value throws NullPointerException in a String switch. Any mode other than
        // the two below shows "?".
        switch (sensorStore.mode.getValue()) {
            case "PAUSE":
                statusView.setText("Bewässerung Geplant");
                break;
            case "IRRIGATE":
                statusView.setText("Bewässerung Aktiv");
                break;
            default:
                statusView.setText("?");
                break;
        }
    }
}
