/*
 * Holds a time normalized by Clock.formatTime and sends it as 'k' plus the time. Input '6:30' is
 * stored as '06:30', so getHour reads 6 from the first two characters and getMinute reads 30 from
 * index 3 on.
 */
package app.model.command;

import app.model.Parameter;
import app.transport.Channel;

public class Schedule extends Parameter<String> {

  public Schedule(Channel channel) {
    super(channel);
  }

  public int getHour() {
    return Integer.parseInt(value.substring(0, 2));
  }

  public int getMinute() {
    return Integer.parseInt(value.substring(3));
  }

  protected String formatTime(String s) {
    return Clock.formatTime(s);
  }

  protected void sendCommand(String time) {
    channel.send("k" + time);
  }

  @Override
  protected String parse(String value) {
    return formatTime(value);
  }

  @Override
  protected void apply(String x) {
    sendCommand(x);
  }
}
