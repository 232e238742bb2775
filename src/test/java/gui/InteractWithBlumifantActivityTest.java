/*
 * Runs the interaction screen against a ControllerStandIn that answers on the far end of the
 * Bluetooth socket. setUp sets the controller's values, start() connects through the device-list
 * screen and launches the intent it produced, and open() also waits for the first values to
 * appear. Reading happens on other threads, so checks go through waitFor, which keeps idling the
 * main looper until its condition holds; commands the app sent are read back from the controller's
 * received list and fields.
 */
package gui;

import static gui.SelectBluetoothDeviceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.connection.Connection;

import com.jhd.blumifant1.R;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class InteractWithBlumifantActivityTest {

    BluetoothAdapter adapter;
    ControllerStandIn controller;
    ActivityController<InteractWithBlumifantActivity> screen;
    InteractWithBlumifantActivity activity;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Connection is a static singleton, so its socket is cleared before each test and the
        // device list sets a fresh one.
        Connection.getInstance().socket = null;
        controller = new ControllerStandIn();
        controller.channelCount = 4;
        // The values that later asserts rely on: four channels, so seekbars from index 4 on are
        // hidden, and a daily time of 6:45, shown as 06:45.
        controller.dailyTime = "6:45";
    }

    /** Connects to the controller through the device list and opens the screen it starts. */
    void start() throws IOException {
        SelectBluetoothDevice list = SelectBluetoothDeviceTest.tapPairedBlumifant(adapter, controller);
        // setup() runs create, start and resume on the intent that the device list started, as a
        // real launch would.
        screen = Robolectric.buildActivity(InteractWithBlumifantActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        activity = screen.get();
    }

    /** Starts the screen and waits until it shows the controller's values. */
    void open() throws IOException {
        start();
        // The version label stays empty until values are shown, as the SETUP test confirms, so
        // non-empty text marks the first batch as applied.
        waitFor(() -> activity.versionText.length() > 0);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheControllersValues() throws IOException {
        controller.cycles = 12;
        controller.setpoints[0] = 6;
        controller.levels[0] = 4;
        controller.alarmLights[1] = true;
        controller.relays[2] = true;
        open();
        // The first line the app sends is expected to be t followed by an hh:mm:ss time, which
        // sets the controller's clock.
        assertTrue(controller.received.get(0).matches("t\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Blumifant Garten", text(R.id.textView_Sensors));
        assertEquals("06:45", text(R.id.textView_TimeOfDailyIrrigation));
        assertTrue(activity.extraIrrigationSwitch.isChecked());
        // With cycles at 12 the extra-irrigation switch is on, and the extra time shows 18:45,
        // twelve hours after the daily 6:45.
        assertEquals("18:45", text(R.id.textView_TimeOfAdditionalIrrigation));
        assertEquals(5, activity.seekbars.get(0).getProgress());
        // Seekbars sit one step below the values: setpoint 6 shows as progress 5 and level 4 as
        // secondary progress 3.
        assertEquals(3, activity.seekbars.get(0).getSecondaryProgress());
        assertSame(activity.okIcon, activity.statusImages.get(0).getDrawable());
        assertSame(activity.errorIcon, activity.statusImages.get(1).getDrawable());
        // Channel 0 has no fault and shows the ok icon, channel 1's alarm light shows the error
        // icon, and channel 2's relay shows the active icon.
        assertSame(activity.activeIcon, activity.statusImages.get(2).getDrawable());
        assertEquals(View.INVISIBLE, activity.seekbars.get(4).getVisibility());
        assertEquals(View.INVISIBLE, activity.sensorLabels.get(5).getVisibility());
        // With four channels reported, index 3 stays visible while seekbar 4 and label 5 are
        // hidden.
        assertEquals(View.VISIBLE, activity.statusImages.get(3).getVisibility());
        assertEquals("V1.0", text(R.id.textView_BlumifantVersion));
        assertEquals("Bewässerung Geplant", text(R.id.textViewToolbarStatus));
        assertTrue(activity.startIrrigationButton.isEnabled());
        // In PAUSE, start is enabled and stop is disabled, and the wait dialog has been dismissed.
        assertFalse(activity.stopIrrigationButton.isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void syncDialogStaysWhileTheModeIsNotActive() throws IOException {
        // SETUP is not an active mode, so the wait dialog stays up, the status shows ? and no
        // version is filled in.
        controller.mode = "SETUP";
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Einen Moment bitte", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals("?", text(R.id.textViewToolbarStatus));
        assertEquals("", text(R.id.textView_BlumifantVersion));
    }

    @Test
    public void releasingASeekBarSendsTheSetpoint() throws IOException {
        open();
        PummSeekbar bar = activity.seekbars.get(1);
        bar.setProgress(2);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called by hand
        // as a finger release would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(bar.isIndeterminate());
        // The bar turns indeterminate on release and is expected to leave that state only once the
        // controller has received w and answered.
        waitFor(() -> controller.received.contains("w") && !bar.isIndeterminate());
        // Progress 2 is sent as value 3 for channel 1, one above the progress, and the controller
        // stores it.
        assertTrue(controller.received.contains("s1t3"));
        assertEquals(3, controller.setpoints[1]);
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void dailyIrrigationTimeIsSetWithATimePicker() throws IOException {
        open();
        activity.findViewById(R.id.button_dailyIrrigationTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadow = (ShadowTimePickerDialog) shadowOf(picker);
        assertTrue(shadow.getIs24HourView());
        assertEquals(6, shadow.getHourOfDay());
        // The picker opens in 24-hour mode at the current daily time, 6:45.
        assertEquals(45, shadow.getMinute());
        picker.updateTime(8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> controller.received.contains("p") && text(R.id.textView_TimeOfDailyIrrigation).equals("08:05"));
        // The new time goes out unpadded as k8:5, and the very next line sent is expected to be p.
        assertEquals(controller.received.indexOf("k8:5") + 1, controller.received.indexOf("p"));
    }

    @Test
    public void extraIrrigationSwitchSendsTheCycles() throws IOException {
        open();
        activity.extraIrrigationSwitch.performClick();
        waitFor(() -> text(R.id.textView_TimeOfAdditionalIrrigation).equals("18:45"));
        assertTrue(controller.received.contains("c12"));
        activity.extraIrrigationSwitch.performClick();
        waitFor(() -> text(R.id.textView_TimeOfAdditionalIrrigation).equals("-----"));
        // Switching on sends c12 and switching off sends c24, after which the extra time shows
        // dashes and the switch is off.
        assertTrue(controller.received.contains("c24"));
        assertFalse(activity.extraIrrigationSwitch.isChecked());
    }

    @Test
    public void startAndStopIrrigation() throws IOException {
        // Channel 0 starts with its flag raised; the controller clears all alarms on i, so after
        // the start its icon is expected to be back to ok.
        controller.alarmFlags[0] = true;
        open();
        activity.startIrrigationButton.performClick();
        assertFalse(activity.startIrrigationButton.isEnabled());
        // Right after the tap both buttons are disabled, and stop becomes enabled only once a
        // batch reports irrigation.
        assertFalse(activity.stopIrrigationButton.isEnabled());
        waitFor(() -> activity.stopIrrigationButton.isEnabled());
        assertTrue(controller.received.contains("i"));
        assertEquals("Bewässerung Aktiv", text(R.id.textViewToolbarStatus));
        assertSame(activity.okIcon, activity.statusImages.get(0).getDrawable());
        assertFalse(activity.startIrrigationButton.isEnabled());

        activity.stopIrrigationButton.performClick();
        // Stop likewise keeps start disabled until the controller's answer to p arrives.
        assertFalse(activity.startIrrigationButton.isEnabled());
        waitFor(() -> activity.startIrrigationButton.isEnabled());
        assertTrue(controller.received.contains("p"));
        assertFalse(activity.stopIrrigationButton.isEnabled());
    }

    @Test
    public void calibrateShowsAToastAndSendsV() throws IOException {
        open();
        activity.findViewById(R.id.button_calibrate).performClick();
        assertEquals("Die Pumpenkalibrierung wird mehrere Minuten dauern...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> controller.received.contains("v"));
    }

    @Test
    public void statusIconShowsTheChannelsFaults() throws IOException {
        controller.alarmLights[1] = true;
        // With both light and flag set on channel 1, the dialog joins the two fault texts
        // directly, in this order, under a title that numbers channels from 1.
        controller.alarmFlags[1] = true;
        open();
        activity.statusImages.get(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Status Sensor 2", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.MaxBewaesserungsZeitUeberschritten) + activity.getString(R.string.PumpeHatKeinWasser),
                shadowOf(dialog).getMessage().toString());
        activity.statusImages.get(0).performClick();
        assertEquals(activity.getString(R.string.KeineStoerung), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Types into the EditText of the latest alert dialog, presses OK and idles the main looper, so
     * work queued by the OK handler has run before the caller checks.
     */
    static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sensorLabelsAreRenamedAndKeptPerController() throws IOException {
        open();
        activity.sensorLabels.get(2).performClick();
        enter("Tomaten im Gewächshaus");
        // The label dialog keeps at most ten characters, so the 22-character input is cut to
        // Tomaten im.
        assertEquals("Tomaten im", activity.sensorLabels.get(2).getText().toString());
        // A fresh screen with a new controller on the same paired device is expected to show the
        // saved label, while untouched channels keep their default name.
        screen.pause().stop().destroy();

        controller = new ControllerStandIn();
        open();
        assertEquals("Tomaten im", activity.sensorLabels.get(2).getText().toString());
        assertEquals("Sensor 1", activity.sensorLabels.get(0).getText().toString());
    }

    @Test
    public void controllerNameIsRenamedAndSetAsAlias() throws IOException {
        open();
        activity.sensorsText.performClick();
        enter("Blumifant Terrasse");
        assertEquals("Blumifant Terrasse", text(R.id.textView_Sensors));
        // Renaming the controller also sets the alias of the remote device behind the shared
        // socket.
        assertEquals("Blumifant Terrasse", Connection.getInstance().socket.getRemoteDevice().getAlias());
    }

    @Test
    public void lostConnectionClosesTheScreen() throws IOException {
        open();
        controller.switchOff();
        // switchOff closes both streams, so the app reads the end of the stream; the screen is
        // expected to finish and show a lost-connection toast.
        waitFor(() -> activity.isFinishing());
        assertEquals("Verbindung mit Blumifant verloren...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenClosesTheSocketAndStopsTheMonitor() throws IOException {
        open();
        BluetoothSocket socket = Connection.getInstance().socket;
        screen.pause().stop().destroy();
        // Destroying the screen is expected to close the shared socket and set the updater field
        // to null.
        assertFalse(socket.isConnected());
        assertNull(activity.updater);
    }

    /** A socket whose input stream cannot be opened. */
    @Implements(BluetoothSocket.class)
    public static class ShadowUnreadableSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected InputStream getInputStream() {
            // IOException is checked and this override declares none, so raise is called with T
            // bound to RuntimeException and the IOException passes through unchanged.
            return ShadowUnreadableSocket.<RuntimeException>raise(new IOException("no stream"));
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> InputStream raise(Throwable e) throws T {
            // The cast to T is unchecked and erased, so nothing is cast at run time and the
            // original throwable is thrown as it is.
            throw (T) e;
        }
    }

    @Test
    @Config(shadows = ShadowUnreadableSocket.class)
    public void failedSetupEndsTheScreen() throws IOException {
        SelectBluetoothDevice list = SelectBluetoothDeviceTest.tapPairedBlumifant(adapter, controller);
        // Only create() runs: setup is expected to fail inside onCreate, show a toast and finish
        // the screen.
        screen = Robolectric.buildActivity(InteractWithBlumifantActivity.class, shadowOf(list).getNextStartedActivity()).create();
        assertEquals("Setup Model mit Blumifant nicht erfolgreich", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        BluetoothSocket socket = Connection.getInstance().socket;
        // Destroying the finished screen is expected to close the socket that the device list had
        // connected.
        screen.destroy();
        assertFalse(socket.isConnected());
    }
}
