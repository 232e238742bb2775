/*
 * Integer count that setValue sends as 'c' plus its decimal digits, so 12 goes out as 'c12';
 * non-numeric input fails the parse.
 */
package app.model.command;

import app.model.Parameter;
import app.transport.Channel;

public class CycleCount extends Parameter<Integer> {

  public CycleCount(Channel channel) {
    super(channel);
  }

  protected Integer parseValue(String value) {
    return Integer.parseInt(value);
  }

  public void sendCount(Integer cycleCount) {
    channel.send("c" + cycleCount.toString());
  }

  @Override
  protected Integer parse(String value) {
    return parseValue(value);
  }

  @Override
  protected void apply(Integer x) {
    sendCount(x);
  }
}
