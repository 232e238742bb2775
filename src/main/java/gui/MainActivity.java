/*
 * Start screen. Its connect button first checks for a default Bluetooth adapter. A null adapter
 * means the device has no Bluetooth, so a message is shown. Otherwise SelectBluetoothDevice opens.
 */
package gui;

import app.connection.Connection;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.jhd.blumifant1.R;

public class MainActivity extends AppCompatActivity {
    private Connection connection = Connection.getInstance();

    private void openDeviceList() {
        Intent intent = new Intent(MainActivity.this, SelectBluetoothDevice.class);
        this.startActivity(intent);
    }

    public void connectButtonClicked(View v) {
        BluetoothAdapter btAdapter;
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Returning early here means the device list never opens on hardware without Bluetooth.
        if (btAdapter == null) {
            Toast.makeText(getApplicationContext(), R.string.device_doesnt_support_bluetooth, Toast.LENGTH_LONG).show();
            return;
        }
        this.openDeviceList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
    }
}
