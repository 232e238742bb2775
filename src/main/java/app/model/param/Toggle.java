/*
 * Flag for one channel index that is true only when the text parses as the integer 1: '1' gives
 * true, '0' or '2' give false, and non-numeric text fails the parse. setValue sends nothing.
 */
package app.model.param;

import app.model.Parameter;
import app.transport.Channel;

public class Toggle extends Parameter<Boolean> {

  final int index;

  public Toggle(Channel channel, int i) {
    super(channel);
    index = i;
  }

  public static synchronized boolean parseFlag(String value) {
    return (1 == Integer.parseInt(value));
  }

  protected Boolean parseValue(String value) {
    return parseFlag(value);
  }

  protected void onValue(Boolean x) { }

  @Override
  protected Boolean parse(String value) {
    return parseValue(value);
  }

  @Override
  protected void apply(Boolean x) {
    onValue(x);
  }
}
