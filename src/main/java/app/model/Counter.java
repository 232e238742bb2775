package app.model;

// Negative after a local change; counts back up to zero as input is parsed.
class Counter {
  private int count = -1;

  /**
   * Parameter passes 0, so every parameter starts out ready.
   */
  public Counter(int x) {
    count = x;
  }

  public boolean isZero() {
    return count == 0;
  }

  public void reset() {
    count = -1;
  }

  public void increment() {
    // Stops at zero, so extra input lines cannot push the count past ready.
    if (count < 0) {
      ++count;
    }
  }
}
