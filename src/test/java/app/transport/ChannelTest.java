/*
 * Tests Channel.readLines on a Robolectric Bluetooth socket and holds two helpers that other tests
 * reuse: connectedSocket builds, connects and shares a socket, and write feeds text to the app's
 * side of it.
 */
package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import app.connection.Connection;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /** A connected socket in the shared connection, as the device list leaves it. */
    public static BluetoothSocket connectedSocket() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55")
                .createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        Connection.getInstance().socket = socket;
        return socket;
    }

    public static void write(BluetoothSocket socket, String text) throws IOException {
        // Bytes written to the shadow's input-stream feeder are what reads of the socket's input
        // stream return, here encoded as UTF-8.
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readLinesEndsABatchAtFrAndClosesAtEndOfStream() throws IOException {
        BluetoothSocket socket = connectedSocket();
        Channel channel = new Channel(Connection.getInstance());
        // No line here is exactly FR, yet the first batch is expected to end after xFRx, keeping
        // that line, and to leave ZZZPAUSE for the next call.
        write(socket, "RTC10:00:00\nxFRx\nZZZPAUSE\n");
        assertEquals(Arrays.asList("RTC10:00:00", "xFRx"), channel.readLines());
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // Closing the feeder ends the stream: the last line still arrives without an FR, and after
        // that the channel is expected to be closed and to return an empty list.
        feeder.close();
        assertEquals(Arrays.asList("ZZZPAUSE"), channel.readLines());
        assertFalse(channel.isOpen());
        assertTrue(channel.readLines().isEmpty());
    }
}
