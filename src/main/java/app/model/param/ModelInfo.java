/*
 * Keeps incoming text unchanged. setValue calls only the empty onChange hook and sends nothing, so
 * it just marks the value not ready until the next parse.
 */
package app.model.param;

import app.model.Parameter;
import app.transport.Channel;

public class ModelInfo extends Parameter<String> {

  public ModelInfo(Channel channel) {
    super(channel);
  }

  protected String passThrough(String value) {
    return value;
  }

  protected void onChange(String x) { }

  @Override
  protected String parse(String value) {
    return passThrough(value);
  }

  @Override
  protected void apply(String x) {
    onChange(x);
  }
}
