/*
 * Checks how Controller parses a batch of lines into its observable values and derives mode,
 * isReady and hasAlarm from them. setUp first connects a socket, which connectedSocket also stores
 * in the shared Connection, and only then builds the Channel from that Connection; each test feeds
 * raw text to the socket's input and lets update() read it.
 */
package app.model;

import static app.transport.ChannelTest.connectedSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import app.connection.Connection;
import app.model.command.Clock;
import app.transport.Channel;
import app.transport.ChannelTest;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    BluetoothSocket socket;
    Controller controller;

    @Before
    public void setUp() throws IOException {
        socket = connectedSocket();
        controller = new Controller(new Channel(Connection.getInstance()));
    }

    /** The controller sends these lines as one batch, and the app reads it. */
    void batch(String... lines) throws IOException {
        // The lines are joined with newlines and followed by the terminator line FR, so each call
        // delivers exactly one complete batch for update() to consume.
        ChannelTest.write(socket, String.join("\n", lines) + "\nFR\n");
        assertTrue(controller.update());
    }

    @Test
    public void parseLineRoutesEachKeyAndDropsBadLines() throws IOException {
        // Good lines are mixed with malformed ones: a bare S, the unknown key XYZ1, the cut-off
        // Blu and the non-numeric S1T=x, plus S6T=9, an index beyond the three channels that NIL3
        // reports.
        batch("RTC7:5:3", "NIR1:2", "ZZZIRRIGATE", "IBT6:45", "IRC12", "NIL3", "BlumifantV2",
                "S2T=6", "S2C=4", "A2L=1", "A2M=0", "A2R=1",
                "S6T=9", "XYZ1", "S", "Blu", "S1T=x");
        // Clock fields are zero-padded to two digits, so 7:5:3 becomes 07:05:03 and 1:2 becomes
        // 01:02, while formatTime never cuts: 123:4 keeps all three digits as 123:04.
        assertEquals("07:05:03", controller.clock.getValue());
        assertEquals("01:02", controller.timeValue.getValue());
        assertEquals("IRRIGATE", controller.mode.getValue());
        assertEquals(6, controller.schedule.getHour());
        assertEquals(45, controller.schedule.getMinute());
        assertEquals(12, (int) controller.cycles.getValue());
        assertEquals(3, (int) controller.channelCount.getValue());
        assertEquals("V2", controller.modelInfo.getValue());
        assertEquals(6, (int) controller.setpoints.get(2).getValue());
        assertEquals(4, (int) controller.sensorCounts.get(2).getValue());
        // Alarm keys map by letter, L to alarmLights, M to alarmFlags and R to relayValues, with 1
        // read as true and 0 as false.
        assertTrue(controller.alarmLights.get(2).getValue());
        assertFalse(controller.alarmFlags.get(2).getValue());
        assertEquals(1, (int) controller.relayValues.get(2).getValue());
        // S1T=x carries no number, so channel 1's setpoint stays null instead of becoming 0.
        assertEquals(null, controller.setpoints.get(1).getValue());
        assertEquals("123:04", Clock.formatTime("123:4"));
    }

    @Test
    public void unknownModeNamesAreStoredAsUnknown() throws IOException {
        batch("ZZZSUSPEND");
        assertTrue(controller.mode.isActive());
        batch("ZZZSLEEP");
        assertEquals("UNKNOWN", controller.mode.getValue());
        assertFalse(controller.mode.isActive());
    }

    @Test
    public void isReadyWaitsForPendingChangesOfReportedChannelsOnly() throws IOException {
        assertTrue(controller.isReady());
        controller.setpoints.get(5).setValue(3);
        assertFalse(controller.isReady());
        // With four channels reported, index 5 lies outside them, so its unconfirmed setpoint no
        // longer holds isReady back.
        batch("NIL4");
        assertTrue(controller.isReady());
        controller.schedule.setValue("8:0");
        assertFalse(controller.isReady());
        batch("IBT8:0");
        assertTrue(controller.isReady());
    }

    @Test
    public void hasAlarmIgnoresAPendingFlag() throws IOException {
        batch("A0M=1", "A0L=0", "A1M=0", "A1L=0");
        assertTrue(controller.hasAlarm(0));
        assertFalse(controller.hasAlarm(1));
        controller.alarmFlags.get(0).setValue(false);
        assertFalse(controller.hasAlarm(0));
        batch("A0L=1");
        assertTrue(controller.hasAlarm(0));
    }
}
