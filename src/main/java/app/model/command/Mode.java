/*
 * Tracks the controller's mode by name and sends the command text mapped to a name. Incoming names
 * not in the map become 'UNKNOWN', which is also the starting value; isActive is true for
 * IRRIGATE, PAUSE and SUSPEND.
 */
package app.model.command;

import app.model.Parameter;
import app.transport.Channel;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Mode extends Parameter<String> {

  final Map<String, String> commands = new HashMap<>();

  public Mode(Channel channel) {
    super(channel);
    value = "UNKNOWN";
    // Names mapped to '' send an empty line. The DETERMINETARGETVALUES text holds a newline, so
    // println writes 'r' and 'd' as two lines.
    commands.put("UNKNOWN", "");
    commands.put("SETUP", "");
    commands.put("RAMPUP", "");
    commands.put("IRRIGATE", "");
    commands.put("CALIBRATE", "v");
    commands.put("SUSPEND", "l");
    commands.put("RESET_ALL_INCIDENTS_AND_COUNTERS", "i");
    commands.put("DETERMINETARGETVALUES", "r\nd");
    commands.put("PAUSE", "p");
  }

  protected String validate(String c) {
    if (!commands.containsKey(c)) c = "UNKNOWN";
    Log.d(getClass().getName(), "parseInputFromBlumifant=" + c);
    return c;

  }

  public void sendCommand(String c) {
    if (commands.containsKey(c)) {
      channel.send(commands.get(c));
    }
  }

  public boolean isActive() {
    return getValue().equals("IRRIGATE") || getValue().equals("PAUSE") || getValue().equals("SUSPEND");
  }

  @Override
  protected String parse(String value) {
    return validate(value);
  }

  @Override
  public void apply(String x) {
    sendCommand(x);
  }
}
