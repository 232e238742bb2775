/*
 * Number of channels in use, parsed as an integer. It starts at MAX_CHANNELS, and setValue only
 * calls an empty hook and sends nothing.
 */
package app.model.param;

import app.model.Controller;
import app.model.Parameter;
import app.transport.Channel;

public class ChannelCount extends Parameter<Integer> {

  public ChannelCount(Channel channel) {
    super(channel);
    value = Controller.MAX_CHANNELS;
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
