/*
 * Base for every controller value: subclasses supply parse for input text and apply for locally
 * set values. setValue marks the value not ready until parseInput next succeeds. A failed parse
 * keeps the old value and returns false.
 */
package app.model;

import app.transport.Channel;

import android.util.Log;

public abstract class Parameter<T> {

  protected final Channel channel;
  protected T value;
  protected Counter counter = new Counter(0);

  public Parameter(Channel s) {
    channel = s;
  }

  synchronized public T getValue() { return value; }

  synchronized public void setValue(T x) {
    counter.reset();
    apply(x);
  }

  synchronized public boolean parseInput(String str) {
    try {
      value = parse(str);
      Log.d(getClass().getName(), "parseInputFromBlumifant=" + value);
      counter.increment();
      return true;
    } catch (Exception x) {
      return false;
    }
  }

  abstract protected T parse(String s);

  abstract protected void apply(T x);

  synchronized public boolean isReady() {
    return counter.isZero();
  }
}
