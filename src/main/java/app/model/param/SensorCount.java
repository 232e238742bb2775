/*
 * Integer count for one channel index. setValue sends nothing and only runs the empty onValue
 * hook, so readiness returns with the next parsed value.
 */
package app.model.param;

import app.model.Parameter;
import app.transport.Channel;

public class SensorCount extends Parameter<Integer> {

  final int index;

  public SensorCount(Channel channel, int i) {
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
