/*
 * Adds nothing to Toggle; Controller keeps it as a separate per-channel alarm flag.
 */
package app.model.param;

import app.transport.Channel;

public class IndexedToggle extends Toggle {

  public IndexedToggle(Channel channel, int i) {
    super(channel, i);
  }
}
