/*
 * Target value for one channel index. setValue sends 's', the index, 't' and the number, then 'w',
 * so index 2 with value 450 sends 's2t450' then 'w'.
 */
package app.model.command;

import app.model.Parameter;
import app.transport.Channel;

public class Setpoint extends Parameter<Integer> {

  final int index;

  public Setpoint(Channel channel, int i) {
    super(channel);
    index = i;
  }

  protected void sendSetpoint(Integer value) {
    channel.send("s" + index + "t" + value);
    channel.send("w");
  }

  protected Integer parseValue(String value) {
    return Integer.parseInt(value);
  }

  @Override
  protected Integer parse(String value) {
    return parseValue(value);
  }

  @Override
  protected void apply(Integer value) {
    sendSetpoint(value);
  }
}
