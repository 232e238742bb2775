/*
 * Drives the controller from a daemon Timer thread. The task is scheduled in its own constructor
 * and runs at a fixed 1 ms rate. Each run calls controller.update, which blocks until a batch of
 * lines arrives, and stores the result in modelOk. A small state machine sends the current time
 * once, then watches for a closed channel and cancels the task.
 */
package app.monitor;

import app.model.Controller;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ModelMonitor extends TimerTask {

  public enum MonitorState {
    Run_Once, Run_Loop, Model_ErrorOrDisconnected
  }

  private final Controller controller;
  private MonitorState state = MonitorState.Run_Once;
  private MonitorState nextState = state;
  private MonitorState previousState = state;
  private volatile boolean modelOk = true;
  private Timer timer;

  public ModelMonitor(Controller m) {
    super();
    controller = m;
    timer = new Timer(true);
    timer.scheduleAtFixedRate(this, 1, 1);
  }

  synchronized public boolean isModelOk() {
    return modelOk;
  }

  @Override
  public void run() {
    modelOk = controller.update();
    Log.d(getClass().getName(), "modelOK=" + modelOk);

    switch (state) {
      case Run_Once:
        Log.d(getClass().getName(), "STATE=Run once");
        controller.clock.sendNow();
        nextState = MonitorState.Run_Loop;
        break;
      case Run_Loop:
        Log.d(getClass().getName(), "STATE=Run_loop");
        if (!modelOk) {
          nextState = MonitorState.Model_ErrorOrDisconnected;
        }
        break;
      case Model_ErrorOrDisconnected:
        Log.d(getClass().getName(), "STATE=Model_ErrorOrDisconnected");
        // Reached on the run after update first returned false; cancel stops further runs of this
        // task.
        cancel();
        break;
    }
    previousState = state;
    state = nextState;
  }
}
