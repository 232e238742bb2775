/*
 * Time text from input, padded by Clock.formatTime, so '9:5' is kept as '09:05'. setValue calls
 * only the empty onChange hook and sends nothing.
 */
package app.model.param;

import app.model.Parameter;
import app.model.command.Clock;
import app.transport.Channel;

public class TimeValue extends Parameter<String> {
  public TimeValue(Channel channel) {
    super(channel);
  }

  protected String formatTime(String s) {
    return Clock.formatTime(s);
  }

  protected void onChange(String x) { }

  @Override
  protected String parse(String value) {
    return formatTime(value);
  }

  @Override
  protected void apply(String x) {
    onChange(x);
  }
}
