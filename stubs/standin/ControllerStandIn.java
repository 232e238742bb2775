package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the irrigation controller, a device that these machines lack. It plays the
 * controller's side of the serial line on the app's own Bluetooth socket under Robolectric: it
 * sends one batch of its values when attached and one after each line it receives, each batch
 * ending with "FR", and applies the commands the app sends, so that its next batch echoes them.
 * The host code that starts it sets its values.
 */
public class ControllerStandIn {

    public String clock = "00:00:00";
    public String irrigationTime = "00:00";
    public String mode = "PAUSE";
    public String dailyTime = "07:00";
    public int cycles = 24;
    public int channelCount = 6;
    public String version = "V1.0";
    public final int[] setpoints = new int[6];
    public final int[] levels = new int[6];
    public final boolean[] alarmLights = new boolean[6];
    public final boolean[] alarmFlags = new boolean[6];
    public final boolean[] relays = new boolean[6];
    /** Every line the app has sent, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private String modeAfterCalibration;
    private OutputStream toApp;
    private PipedInputStream fromApp;

    public void attach(BluetoothSocket socket) {
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        Thread thread = new Thread(this::serve, "controller stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the controller's end of the line: the app reads the end of the stream. */
    public void switchOff() throws IOException {
        toApp.close();
        fromApp.close();
    }

    private void serve() {
        try {
            sendBatch();
            BufferedReader in = new BufferedReader(new InputStreamReader(fromApp, StandardCharsets.UTF_8));
            while (true) {
                // The app does not flush its line, and a pipe's reader only sees it after its
                // next wait of up to a second: polling answers at once.
                while (!in.ready()) Thread.sleep(2);
                String line = in.readLine();
                received.add(line);
                apply(line);
                sendBatch();
            }
        } catch (IOException | InterruptedException e) {
            // switched off
        }
    }

    private synchronized void apply(String line) {
        if (line.isEmpty()) return;
        String value = line.substring(1);
        switch (line.charAt(0)) {
            case 't': clock = value; break;
            case 'k': dailyTime = value; break;
            case 'c': cycles = Integer.parseInt(value); break;
            case 's': setpoints[Integer.parseInt(value.substring(0, value.indexOf('t')))] =
                    Integer.parseInt(value.substring(value.indexOf('t') + 1)); break;
            case 'p': mode = "PAUSE"; break;
            case 'i':
                Arrays.fill(alarmLights, false);
                Arrays.fill(alarmFlags, false);
                mode = "IRRIGATE";
                break;
            case 'v':
                modeAfterCalibration = mode;
                mode = "CALIBRATE";
                break;
            default: break; // "w" stores the setpoints; nothing else to do here
        }
    }

    private synchronized void sendBatch() throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("RTC").append(clock).append('\n');
        b.append("NIR").append(irrigationTime).append('\n');
        b.append("ZZZ").append(mode).append('\n');
        b.append("IBT").append(dailyTime).append('\n');
        b.append("IRC").append(cycles).append('\n');
        b.append("NIL").append(channelCount).append('\n');
        b.append("Blumifant").append(version).append('\n');
        for (int i = 0; i < channelCount; i++) {
            b.append("S").append(i).append("T=").append(setpoints[i]).append('\n');
            b.append("S").append(i).append("C=").append(levels[i]).append('\n');
            b.append("A").append(i).append("L=").append(alarmLights[i] ? 1 : 0).append('\n');
            b.append("A").append(i).append("M=").append(alarmFlags[i] ? 1 : 0).append('\n');
            b.append("A").append(i).append("R=").append(relays[i] ? 1 : 0).append('\n');
        }
        b.append("FR\n");
        toApp.write(b.toString().getBytes(StandardCharsets.UTF_8));
        toApp.flush();
        if (modeAfterCalibration != null) {
            mode = modeAfterCalibration;
            modeAfterCalibration = null;
        }
    }
}
