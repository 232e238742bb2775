/*
 * Shows and edits the state of one connected irrigation device through the shared Bluetooth
 * Connection. The constructor reads the remote address from the socket. onCreate builds the
 * Controller and ModelMonitor via initModel and wires the per-channel seekbars, status images and
 * labels. onStart registers a Handler and this Runnable with the model, and each run either shows
 * a sync dialog or refreshes every view from the model. onStop saves the labels and always
 * finishes, so onDestroy then detaches the model, cancels the monitor and closes the socket.
 */
package gui;

import app.monitor.ModelMonitor;
import app.connection.Connection;
import app.model.Controller;
import app.transport.Channel;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jhd.blumifant1.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class InteractWithBlumifantActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener,
        CompoundButton.OnCheckedChangeListener, Runnable {

    /**
     * Set by initModel and cleared in onDestroy. If initModel fails it stays null.
     */
    private Controller model;

    /**
     * The three lists are filled in onCreate in channel order, so index i here matches the layout
     * ids with suffix i + 1.
     */
    ArrayList<PummSeekbar> seekbars = new ArrayList<>(Controller.MAX_CHANNELS);
    ArrayList<TextView> sensorLabels = new ArrayList<>(Controller.MAX_CHANNELS);
    ArrayList<ImageView> statusImages = new ArrayList<>(Controller.MAX_CHANNELS);
    TextView sensorsText;
    TextView dailyIrrigationTime;
    Switch extraIrrigationSwitch;
    TextView additionalIrrigationTime;
    Button startIrrigationButton;
    Button stopIrrigationButton;
    TextView versionText;
    /**
     * Shown in place of a time while the model value is not ready, or when no extra irrigation is
     * set.
     */
    final String placeholderText = "-----";
    ToolbarStatusController presenter;
    ModelMonitor updater;

    Drawable errorIcon;
    Drawable okIcon;
    Drawable activeIcon;
    /**
     * Read in the constructor, so Connection's socket must already be connected when the activity
     * is created. It prefixes the preference keys for the sensor labels, so each device keeps its
     * own names.
     */
    final String deviceAddress;

    private ProgressDialog syncDialog;

    public InteractWithBlumifantActivity() {
        BluetoothSocket socket = Connection.getInstance().socket;
        deviceAddress = socket.getRemoteDevice().getAddress();
    }

    /**
     * Returns the value limited to the range; for example clamp(9, 0, 7) gives 7 and clamp(-1, 0,
     * 7) gives 0.
     */
    private int clamp(int _val, int _min, int _max) {
        int ret = _val;
        if (_val < _min) ret = _min;
        if (_val > _max) ret = _max;
        return ret;
    }

    /**
     * On IOException it shows a toast and finishes, leaving model and updater null.
     */
    private void initModel() {
        Channel channel;
        try {
            channel = new Channel(Connection.getInstance());
            model = new Controller(channel);
            updater = new ModelMonitor(model);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Setup Model mit Blumifant nicht erfolgreich", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * Both IRRIGATE and RESET_ALL_INCIDENTS_AND_COUNTERS count as running, so only stop is
     * enabled; any other mode enables only start.
     */
    private void updateButtonStates() {
        if (model.mode.getValue().equals("IRRIGATE") || model.mode.getValue().equals("RESET_ALL_INCIDENTS_AND_COUNTERS")) {
            startIrrigationButton.setEnabled(false);
            stopIrrigationButton.setEnabled(true);
        } else {
            startIrrigationButton.setEnabled(true);
            stopIrrigationButton.setEnabled(false);
        }
    }

    private void updateVersionText() {
        versionText.setText(model.modelInfo.getValue());
    }

    private void updateDailyIrrigationTime() {
        String time;
        if (model.schedule.isReady()) {
            time = model.schedule.getValue();
        } else {
            time = placeholderText;
        }
        dailyIrrigationTime.setText(time);
    }

    /**
     * Does nothing until cycles is ready. A cycle value of 12 means a second irrigation 12 hours
     * after the daily time; any other value turns the switch off.
     */
    private void updateAdditionalIrrigationTime() {
        if (model.cycles.isReady()) {
            int additionalTime = model.cycles.getValue();
            if (additionalTime == 12) {
                // The listener is removed while the switch is set from model data, so
                // onCheckedChanged does not send the same count back to the device.
                extraIrrigationSwitch.setOnCheckedChangeListener(null);
                extraIrrigationSwitch.setChecked(true);
                extraIrrigationSwitch.setOnCheckedChangeListener(this);
                // This is an extra irrigation. Add 12h to daily time.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");

                try {
                    // Example: a schedule of "19:30" plus 12 hours wraps past midnight and shows
                    // "07:30". If the schedule text can't be parsed, the label keeps its old text.
                    cal.setTime(df.parse(model.schedule.getValue()));
                    cal.add(Calendar.HOUR, additionalTime);
                    additionalIrrigationTime.setText(df.format(cal.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                extraIrrigationSwitch.setOnCheckedChangeListener(null);
                extraIrrigationSwitch.setChecked(false);
                extraIrrigationSwitch.setOnCheckedChangeListener(this);
                additionalIrrigationTime.setText(placeholderText);
            }
        }
    }

    /**
     * Updates each active channel row from the model, then hides the rows past channelCount.
     * Hidden rows are never made visible again here.
     */
    private void updateIrrigationLines() {
        int setpoint, current, relay;
        // Matches the seekbar maximum set in onCreate, so converted values stay within the bar's
        // range.
        final int MAX = 7;
        for (int i = 0; i < model.channelCount.getValue(); i++) {
            // A setpoint that isn't ready leaves the bar's primary progress untouched. The sensor
            // count below is always drawn as secondary progress.
            if (model.setpoints.get(i).isReady()) {
                seekbars.get(i).setIndeterminate(false);
                setpoint = ProgressConverter.toSeekProgress(model.setpoints.get(i).getValue());
                setpoint = clamp(setpoint, 0, MAX);
                seekbars.get(i).setProgress(setpoint);
            }
            current = ProgressConverter.toSeekProgress(model.sensorCounts.get(i).getValue());
            seekbars.get(i).setSecondaryProgress(clamp(current, 0, MAX));
            // each sensor has an associated led
            if (model.hasAlarm(i)) {
                statusImages.get(i).setImageDrawable(errorIcon);
            } else if (model.relayValues.get(i).isReady()) {
                relay = model.relayValues.get(i).getValue();
                if (relay == 1) {
                    statusImages.get(i).setImageDrawable(activeIcon);
                } else {
                    statusImages.get(i).setImageDrawable(okIcon);
                }
            } else {
                statusImages.get(i).setImageDrawable(okIcon);
            }
        }

        // Hide rows on screen, which are not physically active.
        for (int j = model.channelCount.getValue(); j < Controller.MAX_CHANNELS; j++) {
            seekbars.get(j).setVisibility(View.INVISIBLE);
            sensorLabels.get(j).setVisibility(View.INVISIBLE);
            statusImages.get(j).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only sends the mode. The buttons follow whatever mode the device later reports.
     */
    public void callback_calibrate(View v) {
        Toast.makeText(getApplicationContext(), "Die Pumpenkalibrierung wird mehrere Minuten dauern...", Toast.LENGTH_LONG).show();
        model.mode.setValue("CALIBRATE");
    }

    /**
     * Both buttons stay disabled until the next run calls updateButtonStates with the mode the
     * device reports.
     */
    public void callback_startIrrigationNow(View v) {
        model.mode.setValue("RESET_ALL_INCIDENTS_AND_COUNTERS");
        startIrrigationButton.setEnabled(false);
        stopIrrigationButton.setEnabled(false);
    }

    public void callback_stopIrrigationNow(View v) {
        model.mode.setValue("PAUSE");
        startIrrigationButton.setEnabled(false);
        stopIrrigationButton.setEnabled(false);
    }

    /**
     * Opens a 24-hour picker preset to the current schedule, or to 7:00 if the schedule is not
     * known yet. The choice arrives in onTimeSet.
     */
    public void setIrrigationTimeButtonClicked(View v) {
        int hour, minute;
        if (model.schedule.isReady()) {
            hour = model.schedule.getHour();
            minute = model.schedule.getMinute();
        } else {
            hour = 7;
            minute = 0;
        }

        TimePickerDialog tpd = new TimePickerDialog(this, this, hour, minute, true);
        tpd.setMessage("Tägliche Bewässerung um...");
        tpd.show();
    }

    /**
     * Checked sends 12 and unchecked sends 24. The 12 is the value updateAdditionalIrrigationTime
     * reads as extra irrigation on.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int value;
        if (isChecked) value = 12; else value = 24;
        model.cycles.sendCount(value);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(this.getClass().getName(), "onCreate");
        setContentView(R.layout.activity_interact_with_blumifant);
        // initModel must run before the presenter and the seekbar listeners, which all take the
        // model.
        initModel();
        presenter = new ToolbarStatusController(this, model);

        okIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.irrigationlinestatus_ok);
        errorIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.irrigationlinestatus_notok);
        // activeIcon starts as the same ok drawable and is wrapped so it can be tinted with the
        // primary colour; only that tint tells active apart from ok.
        activeIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.irrigationlinestatus_ok);

        activeIcon = DrawableCompat.wrap(activeIcon);
        DrawableCompat.setTint(activeIcon, getResources().getColor(R.color.colorPrimary));

        sensorsText = findViewById(R.id.textView_Sensors);
        sensorsText.setText(Connection.getInstance().getDeviceName());
        sensorsText.setOnClickListener(new BlumifantNameListener(this));

        for (int i = 0; i < Controller.MAX_CHANNELS; i++) {

            // access layout elements
            int channelId = getResources().getIdentifier("seekbar_irrigationLine" + (i + 1), "id", getPackageName());
            seekbars.add(findViewById(channelId));
            seekbars.get(i).setOnSeekBarChangeListener(new SensorSeekBarListener(model, i));
            seekbars.get(i).setMax(7);

            int statusImageId = getResources().getIdentifier("imageView_irrigationLine" + (i + 1) + "Status", "id", getPackageName());
            statusImages.add(findViewById(statusImageId));
            statusImages.get(i).setOnClickListener(new SensorStatusClickListener(model, i));

            int sensorLabelId = getResources().getIdentifier("sensorLabel" + (i + 1), "id", getPackageName());
            sensorLabels.add(findViewById(sensorLabelId));
            sensorLabels.get(i).setOnClickListener(new SensorNameClickListener(this));
        }

        dailyIrrigationTime = findViewById(R.id.textView_TimeOfDailyIrrigation);
        additionalIrrigationTime = findViewById(R.id.textView_TimeOfAdditionalIrrigation);
        extraIrrigationSwitch = findViewById(R.id.switch_extra_irrigation);
        extraIrrigationSwitch.setOnCheckedChangeListener(this);
        startIrrigationButton = findViewById(R.id.button_startIrrigationNow);
        stopIrrigationButton = findViewById(R.id.button_stopIrrigationNow);
        versionText = findViewById(R.id.textView_BlumifantVersion);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(this.getClass().getName(), "onDestroy");
        // A dialog still showing would outlive the activity's window.
        if (syncDialog != null) {
            syncDialog.dismiss();
        }
        // Teardown runs only when the activity is finishing. It detaches from the model and stops
        // the monitor, where initModel set them up, and closes the shared Bluetooth socket.
        if (isFinishing()) {
            if (model != null) {
                model.detach(this);
                updater.cancel();
            }
            updater = null;
            model = null;

            BluetoothSocket socket = Connection.getInstance().socket;

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(this.getClass().getName(), "onStart");

        // Know when updates from the model arrive
        model.attach(new Handler(), this);

        // get sensor labels from system storage
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Each key is deviceAddress followed by the channel index, such as the address plus "0".
        // The label's current layout text is used when nothing is stored.
        for (int i = 0; i < sensorLabels.size(); i++) {
            String defaultName = sensorLabels.get(i).getText().toString();
            String name = settings.getString(deviceAddress + i, defaultName);
            sensorLabels.get(i).setText(name);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(this.getClass().getName(), "onStop");
        // put labels in system storage
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        for (int i = 0; i < sensorLabels.size(); i++) {
            String labelText = sensorLabels.get(i).getText().toString();
            editor.putString(deviceAddress + i, labelText);
        }
        // commit writes synchronously, so the labels are stored before finish starts the teardown.
        editor.commit();
        // leave the activity whenever it is stopped
        this.finish();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Sent as hour and minute without zero padding; for example, 7 and 5 become "7:5". The
        // mode is then set to PAUSE.
        model.schedule.setValue(hourOfDay + ":" + minute);
        model.mode.setValue("PAUSE");
    }

    @Override
    public void run() {
        // While the monitor reports the model as ok, views update only once the model is ready and
        // its mode is active. Until then a single progress dialog is shown.
        if (updater.isModelOk()) {
            if (model.isReady() && model.mode.isActive()) {
                if (syncDialog != null && syncDialog.isShowing()) {
                    syncDialog.dismiss();
                }
                presenter.updateStatus();

                updateDailyIrrigationTime();
                updateAdditionalIrrigationTime();
                updateIrrigationLines();
                updateVersionText();
                updateButtonStates();

            } else {
                // The check prevents a second dialog from stacking on each update while syncing.
                if (syncDialog == null || !syncDialog.isShowing()) {
                    syncDialog = ProgressDialog.show(InteractWithBlumifantActivity.this,"Einen Moment bitte", "Synchronisiere mit dem Blumifant", true);
                }
            }
        } else {
            // The toast is skipped if the activity is already finishing, so repeated runs during
            // teardown do not show it again.
            if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), "Verbindung mit Blumifant verloren...", Toast.LENGTH_LONG).show();
            }
            this.finish();
        }
    }
}
