package gui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.connection.Connection;

import com.jhd.blumifant1.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Activity that displays the list of available (discoverable) devices.
 */
public class SelectBluetoothDevice extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Not read by any code in this class.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /** ID in UUID, which is the same for all devices, of SPP (serial port profile). */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter bluetoothAdapter;
    /**
     * The socket lives in the shared Connection instance rather than in this Activity, so
     * other screens can use it after this one starts them.
     */
    private Connection connection = Connection.getInstance();
    private ArrayAdapter<String> newDevicesAdapter;
    private ProgressDialog scanProgressDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the Bluetooth-enable request started in initDeviceLists.
        if(requestCode == 1){ //ENABLE BT (Bluetooth-enable request id)
            if(resultCode == Activity.RESULT_OK) {
                // The lists are built only once Bluetooth is on; declining the enable request ends
                // this Activity.
                initDeviceLists();
            }else{//Bluetooth is off
                Toast.makeText(getApplicationContext(), R.string.bluetooth_off, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "onCreate");

        requestWindowFeature(Window. FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_select_bluetooth_device);
        // The result stays canceled unless a connection succeeds, so leaving by Back reports
        // cancel.
        setResult(Activity.RESULT_CANCELED);
        Button scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discovery starts only from onRequestPermissionsResult, after coarse location is
                // granted; without it, Android does not deliver scan results.
                requestLocationPermission();
            }
        });

        // If Bluetooth is off, this only starts the enable request, and the lists are built later
        // in onActivityResult.
        initDeviceLists();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getName(), "onDestroy");

        try {
            // The receiver is registered only when Bluetooth was on; unregistering one that
            // was never registered throws, and that exception is ignored here. A recreated
            // Activity registers its own.
            this.unregisterReceiver(discoveryReceiver);
        } catch (Exception e) {}
        // The rest of the cleanup runs only when the Activity is really ending, not when it is
        // destroyed for a recreation.
        if (isFinishing()) {
            // Make sure we're not doing discovery anymore
            if (bluetoothAdapter != null) {
                // bluetoothAdapter stays null if Bluetooth was never enabled, because it is
                // assigned only in initDeviceLists.
                bluetoothAdapter.cancelDiscovery();
            }
            // socket.close() will allow exceptions to be thrown
            if (connection.socket != null) {
                try {
                    connection.socket.close();
                    // The reference is cleared only after a successful close; if close throws, the
                    // old socket stays in the shared connection.
                    connection.socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 4711 matches the request code used in requestLocationPermission.
            case 4711: {
                // An empty result array means the request was interrupted; it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDiscovery();
                } else {
                    Toast.makeText(getApplicationContext(), "Ohne das Recht kann der Blumifant nicht gefunden werden.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(getClass().getName(), "onRestart");
        // Coming back to this screen, for example from the interaction screen, ends it instead of
        // showing an old device list.
        finish();
    }

    /**
     * The match is a case-insensitive substring, so "MyBlumifant2" matches; a device without a
     * name never matches.
     */
    private boolean isBlumifant(final BluetoothDevice device){
        // Discovered devices may have no name
        return device.getName() != null && device.getName().toLowerCase().contains("blumifant");
    }

    /**
     * @return 'alias' if exists, otherwise device.getName
     */
    private String getDeviceDisplayName(final BluetoothDevice device){
        String aliasName = device.getName();
        try{
            // getAliasName is reached by reflection; if the call fails, the plain device name,
            // which may be null, is returned.
            final Method getAliasMethod = device.getClass().getMethod("getAliasName");
            if(getAliasMethod != null) {
                aliasName = (String) getAliasMethod.invoke(device);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return aliasName;
    }

    /**
     * Add matching from foundDevices to toAdapter.
     * @return Number of added devices.
     */
    private int addMatchingDevices(final Set<BluetoothDevice> foundDevices, final ArrayAdapter<String> toAdapter) {
        int noOfAddedDevices = 0;
        // The paired-devices heading is shown whenever the set is non-empty, even if no device in
        // it matches.
        if (foundDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : foundDevices) {
                if(isBlumifant(device)) {
                    // Each entry is "name\naddress"; the click listener reads the address back as
                    // the last 17 characters.
                    toAdapter.add(getDeviceDisplayName(device) + "\n" + device.getAddress());
                    noOfAddedDevices++;
                }
            }
        }
        return noOfAddedDevices;
    }

    private void initDeviceLists(){
        // prepare Bluetooth hardware
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer arrives in onActivityResult with request code 1.
            startActivityForResult(enableBtIntent, 1);
        }else {
            // Initialize array adapters. One for already paired devices and
            // one for newly discovered/scanned devices.
            ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
            newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

            // Find and set up the ListView for paired devices
            ListView pairedListView = findViewById(R.id.paired_devices);
            pairedListView.setAdapter(pairedDevicesAdapter);
            pairedListView.setOnItemClickListener(onDeviceClickListener);

            // Find and set up the ListView for newly discovered devices
            ListView newDevicesListView = findViewById(R.id.new_devices);
            newDevicesListView.setAdapter(newDevicesAdapter);
            newDevicesListView.setOnItemClickListener(onDeviceClickListener);

            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // One receiver handles both actions; a single unregisterReceiver call removes both
            // registrations.
            this.registerReceiver(discoveryReceiver, filter);

            // Register for broadcasts when discovery has finished
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            this.registerReceiver(discoveryReceiver, filter);

            // Get the local Bluetooth adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Get a set of currently paired devices and append to 'pairedDevices'
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            int alreadyPairedDevices = addMatchingDevices(pairedDevices, pairedDevicesAdapter);

            // If there are no paired devices, add a message to the list
            if (alreadyPairedDevices == 0) {
                // This placeholder row has no valid address at its end, so the click listener
                // ignores it.
                pairedDevicesAdapter.add(getResources().getText(R.string.none_paired).toString());
            }
        }
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener onDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Cancel discovery because it's costly and we're about to connect
            bluetoothAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) view).getText().toString();
            // Placeholder entries carry no device address
            if (info.length() < 17) {
                return;
            }
            // A MAC address such as "00:11:22:33:44:55" is exactly 17 characters.
            String address = info.substring(info.length() - 17);
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                return;
            }

            /* Open create socket with(a) SPP_UUID. SPP ID in UUID, which is the same for all devices,
             * of SPP (serial port profile). Not using previous socket returned by pairing,
             * because it's not an explicit SPP socket. This create automatically dialog is
             * not showed, if a device is already explicit paired.
             */
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            try {
                // An insecure RFCOMM socket does not require an authenticated link. It replaces
                // whatever socket the shared connection held.
                connection.socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                connection.setDeviceName(getDeviceDisplayName(device));
                // connect() blocks, so it runs in ConnectTask off the UI thread.
                new ConnectTask().execute();
            } catch (IOException e1) {
                e1.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.socketCreateFailed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    // Create a BroadcastReceiver for ACTION_FOUND and ACTION_DISCOVERY_FINISHED.
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        // Devices found during one scan are collected here; the HashSet keeps one entry per device
        // when discovery reports a device more than once.
        Set<BluetoothDevice> foundDevices = new HashSet<BluetoothDevice>();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    foundDevices.add(device);
                }

            // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (scanProgressDialog != null) {
                    scanProgressDialog.dismiss();
                }
                setTitle(R.string.select_device);
                // New devices reach the list only when discovery finishes, not as each one is
                // found.
                int foundBlumifants = addMatchingDevices(foundDevices, newDevicesAdapter);
                // The set is emptied so the next scan starts fresh.
                foundDevices.clear();
                if (foundBlumifants == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
            }
        }
    };

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                4711);
    }

    private void startDiscovery() {
        // Indicate scanning in the title
        newDevicesAdapter.clear();
        setTitle(R.string.scanning);
        scanProgressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.scanning),
                getResources().getString(R.string.Please_Wait));
        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Connect Bluetooth and open the interaction Activity, or finish this Activity on failure.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SelectBluetoothDevice.this,
                    getResources().getString(R.string.connecting),
                    getResources().getString(R.string.Please_Wait));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A failed connect is only logged; onPostExecute decides the outcome from
                // isConnected().
                connection.socket.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();

            // Set result and finish this Activity
            if (connection.socket.isConnected()) {
                setResult(Activity.RESULT_OK);

                Intent interactIntent = new Intent(getApplicationContext(), InteractWithBlumifantActivity.class);
                // This Activity stays on the back stack; returning to it triggers onRestart, which
                // finishes it.
                startActivity(interactIntent);

            } else {
                setResult(Activity.RESULT_CANCELED);
                Toast.makeText(getApplicationContext(), R.string.connection_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
