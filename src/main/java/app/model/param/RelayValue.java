/*
 * Integer reading for one channel index. setValue calls only the empty onValue hook and sends
 * nothing, so it just clears readiness until the next parse.
 */
package app.model.param;

import app.model.Parameter;
import app.transport.Channel;

public class RelayValue extends Parameter<Integer> {

  final int index;

  public RelayValue(Channel channel, int i) {
    super(channel);
    index = i;
  }

  protected Integer parseValue(String value) {
    return Integer.parseInt(value);
  }

  protected void onValue(Integer x) { }

  @Override
  protected Integer parse(String value) {
    return parseValue(value);
  }

  @Override
  protected void apply(Integer x) {
    onValue(x);
  }
}
