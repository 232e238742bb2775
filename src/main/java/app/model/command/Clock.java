/*
 * Holds the controller clock as a zero-padded time string. setValue and sendNow send 't' followed
 * by the time, and sendNow uses the current local time as HH:mm:ss.
 */
package app.model.command;

import app.model.Parameter;
import app.transport.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

public class Clock extends Parameter<String> {

  public Clock(Channel channel) {
    super(channel);
  }

  protected String parseTime(String time) {
    return formatTime(time);
  }

  // Pads each ':'-separated part to two digits.
  public static synchronized String formatTime(String time) {
    // For example, '7:5:30' becomes '07:05:30'. Parts of two or more characters stay as they are,
    // and text with no parts returns null.
    Scanner sc = new Scanner(time);
    sc.useDelimiter(":");
    String hh = null;
    while (sc.hasNext()) {
      String tt = sc.next();
      if (tt.length() == 1) tt = "0" + tt;
      hh = (hh == null) ? tt : hh + ":" + tt;
    }
    return hh;
  }

  public void sendNow() {
    sendTime(new SimpleDateFormat("HH:mm:ss").format(new Date()));
  }

  protected void sendTime(String now) {
    channel.send("t" + now);
  }

  @Override
  protected String parse(String value) {
    return parseTime(value);
  }

  @Override
  protected void apply(String x) {
    sendTime(x);
  }
}
