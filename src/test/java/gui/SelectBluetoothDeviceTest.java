/*
 * Tests the device-list screen under Robolectric: asking to enable Bluetooth, listing the paired
 * and discovered devices the screen accepts, the location permission a scan needs, and connecting
 * on a tap. Its static helpers waitFor, device, rows and tapPairedBlumifant are reused by
 * InteractWithBlumifantActivityTest to reach that screen through a real connect. Every test starts
 * from an enabled default adapter and no socket in the shared Connection.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import app.connection.Connection;

import com.jhd.blumifant1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SelectBluetoothDeviceTest {

    static final String ADDRESS = "00:11:22:33:44:55";

    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Cleared so that the placeholder test can check that no socket was created.
        Connection.getInstance().socket = null;
    }

    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Device names come only from the shadow here; the list shows them and uses them to decide
        // which devices to accept.
        shadowOf(device).setName(name);
        return device;
    }

    /** Runs the main looper, as Android does, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A ten-second wall-clock limit keeps a condition that never comes true from hanging the
        // run; the final assert then fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling runs what is queued on the main looper, and yielding lets background threads,
            // such as the controller's reader, progress between polls.
            Thread.yield();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is the text of the adapter item, such as a device name and address joined
            // by a newline.
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /**
     * Opens the device list with one paired Blumifant and taps it; the controller answers the
     * connect, or none does where it is null.
     */
    static SelectBluetoothDevice tapPairedBlumifant(BluetoothAdapter adapter, ControllerStandIn controller) throws IOException {
        // There is exactly one bonded device, so the tap at position 0 selects it.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(adapter, ADDRESS, "Blumifant Garten"))));
        SelectBluetoothDevice activity = Robolectric.buildActivity(SelectBluetoothDevice.class).setup().get();
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work goes into this list instead of running, so the connect happens only
        // below, after the socket has been wired to the controller or made to fail.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ListView list = activity.findViewById(R.id.paired_devices);
        shadowOf(list).performItemClick(0);
        // The tap is expected to have put a new, not yet connected socket into the shared
        // Connection.
        BluetoothSocket socket = Connection.getInstance().socket;
        if (controller != null) {
            controller.attach(socket);
        } else {
            // Without a controller the socket's next connect throws IOException, so the connect
            // task fails.
            shadowOf(socket).setConnectException(new IOException("no answer"));
            socket.close();
        }
        background.forEach(Runnable::run);
        // The collected background work runs on this thread, and idling the main looper then
        // delivers the task's result to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void bluetoothOffAsksToEnableItAndDecliningClosesTheList() {
        shadowOf(adapter).setEnabled(false);
        SelectBluetoothDevice activity = Robolectric.buildActivity(SelectBluetoothDevice.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request is expected to use request code 1; receiveResult delivers the cancel
        // as the system would, which should end in a toast and a finish.
        assertEquals(1, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bluetooth_off), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsPairedBlumifantsOnly() {
        // Of these two bonded devices only one is listed, as its name and address on two lines.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device(adapter, ADDRESS, "MyBlumifant2"), device(adapter, "66:77:88:99:AA:BB", "Headset"))));
        SelectBluetoothDevice activity = Robolectric.buildActivity(SelectBluetoothDevice.class).setup().get();
        assertEquals(Arrays.asList("MyBlumifant2\n" + ADDRESS), rows(activity, R.id.paired_devices));
    }

    @Test
    public void withoutPairedBlumifantsSaysNonePaired() {
        SelectBluetoothDevice activity = Robolectric.buildActivity(SelectBluetoothDevice.class).setup().get();
        // With no accepted paired device the list holds a single placeholder row.
        assertEquals(Arrays.asList(activity.getString(R.string.none_paired)), rows(activity, R.id.paired_devices));
    }

    @Test
    public void scanListsFoundBlumifantsWhenLocationIsGranted() {
        SelectBluetoothDevice activity = Robolectric.buildActivity(SelectBluetoothDevice.class).setup().get();
        activity.findViewById(R.id.button_scan).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // grantPermissions does not call back, so the permission result is delivered by hand, here
        // with request code 4711.
        activity.onRequestPermissionsResult(4711, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
        assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());
        // A granted result starts discovery, changes the title and shows a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        for (BluetoothDevice found : Arrays.asList(device(adapter, ADDRESS, "Blumifant Balkon"), device(adapter, "66:77:88:99:AA:BB", "Headset"))) {
            // Found devices arrive as ACTION_FOUND broadcasts, one the screen accepts and one it
            // does not.
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // When discovery finishes, the dialog closes and only the accepted device is left in the
        // new-devices list.
        assertEquals(Arrays.asList("Blumifant Balkon\n" + ADDRESS), rows(activity, R.id.new_devices));

        activity.onRequestPermissionsResult(4711, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // A second scan that finds nothing replaces the earlier result with the none-found
        // placeholder instead of keeping it.
        assertEquals(Arrays.asList(activity.getString(R.string.none_found)), rows(activity, R.id.new_devices));
    }

    @Test
    public void scanWithoutLocationShowsAToast() {
        SelectBluetoothDevice activity = Robolectric.buildActivity(SelectBluetoothDevice.class).setup().get();
        activity.onRequestPermissionsResult(4711, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Ohne das Recht kann der Blumifant nicht gefunden werden.", ShadowToast.getTextOfLatestToast());
        // A denied result shows a toast and never starts discovery.
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void tappingABlumifantConnectsAndOpensTheInteractionScreen() throws IOException {
        SelectBluetoothDevice activity = tapPairedBlumifant(adapter, new ControllerStandIn());
        assertTrue(Connection.getInstance().socket.isConnected());
        // A successful connect leaves the socket connected and stores the paired name in
        // Connection before the interaction screen starts.
        assertEquals("Blumifant Garten", Connection.getInstance().getDeviceName());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InteractWithBlumifantActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aFailedConnectShowsAToastAndClosesTheList() throws IOException {
        SelectBluetoothDevice activity = tapPairedBlumifant(adapter, null);
        assertEquals(activity.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingThePlaceholderDoesNothing() {
        SelectBluetoothDevice activity = Robolectric.buildActivity(SelectBluetoothDevice.class).setup().get();
        ListView list = activity.findViewById(R.id.paired_devices);
        shadowOf(list).performItemClick(0);
        // With nothing paired the only row is the placeholder, and tapping it creates no socket
        // and opens no dialog.
        assertNull(Connection.getInstance().socket);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
