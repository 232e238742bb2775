/*
 * Keeps one parameter object per controller value, all on one Channel, plus per-channel lists
 * indexed by channel digit. Each update reads one batch of lines, hands each line by its
 * three-character key to the matching parameter's parseInput, then posts the attached callback on
 * its Handler. isReady combines the readiness of the global values and of the first channelCount
 * channels. hasAlarm checks one channel's alarm entries.
 */
package app.model;

import app.model.command.Clock;
import app.model.command.CycleCount;
import app.model.command.Mode;
import app.model.command.Schedule;
import app.model.command.Setpoint;
import app.model.param.ChannelCount;
import app.model.param.IndexedToggle;
import app.model.param.ModelInfo;
import app.model.param.RelayValue;
import app.model.param.SensorCount;
import app.model.param.TimeValue;
import app.model.param.Toggle;
import app.transport.Channel;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class Controller {

  /**
   * Read when the lists are filled and as ChannelCount's starting value; changing it later leaves
   * lists already built as they are.
   */
  public static int MAX_CHANNELS = 6;

  /**
   * Set by attach and cleared by detach; postCallback posts only when both are set.
   */
  private Handler handler;
  private Runnable callback;
  final private Channel channel;

  public ModelInfo modelInfo;
  public final Mode mode;
  public final Clock clock;
  public final TimeValue timeValue;
  public final Schedule schedule;
  public final CycleCount cycles;
  public final ChannelCount channelCount;
  /**
   * Each list holds MAX_CHANNELS entries, with entry i built with index i, so a channel digit is
   * used directly as the list index.
   */
  public final ArrayList<Setpoint> setpoints = new ArrayList<>(MAX_CHANNELS);
  public final ArrayList<SensorCount> sensorCounts = new ArrayList<>(MAX_CHANNELS);
  public final ArrayList<Toggle> alarmLights = new ArrayList<>(MAX_CHANNELS);
  public final ArrayList<IndexedToggle> alarmFlags = new ArrayList<>(MAX_CHANNELS);
  public final ArrayList<RelayValue> relayValues = new ArrayList<>(MAX_CHANNELS);

  public Controller(Channel c) {
    channel = c;
    modelInfo = new ModelInfo(channel);
    mode = new Mode(channel);
    clock = new Clock(channel);
    timeValue = new TimeValue(channel);
    schedule = new Schedule(channel);
    cycles = new CycleCount(channel);
    channelCount = new ChannelCount(channel);
    for (int i = 0; i < MAX_CHANNELS; ++i) {
      setpoints.add(new Setpoint(channel, i));
      sensorCounts.add(new SensorCount(channel, i));
      alarmLights.add(new Toggle(channel, i));
      alarmFlags.add(new IndexedToggle(channel, i));
      relayValues.add(new RelayValue(channel, i));
    }
  }

  // Per-channel lines start with [AS]<channel digit><kind>; all others with a three-letter key.
  private void parseLine(String line) {
    try {
      // Lines under three characters throw here, and the catch below logs and skips them.
      String k = line.substring(0, 3);
      if (!k.matches("[AS][0-9][TCLMR]")) {
        String v = line.substring(3);
        switch (k) {
          case "RTC":
            clock.parseInput(v);
            break;
          case "NIR":
            timeValue.parseInput(v);
            break;
          case "ZZZ":
            mode.parseInput(v);
            break;
          case "IBT":
            schedule.parseInput(v);
            break;
          case "IRC":
            cycles.parseInput(v);
            break;
          case "NIL":
            channelCount.parseInput(v);
            break;
          case "Blu":
            // Drops the first nine characters, the literal's length, rather than three; a shorter
            // line throws and is caught.
            modelInfo.parseInput(line.substring("Blumifant".length()));
            break;
          default:
            break;
        }
      } else {
        Log.d(getClass().getName(), "parseLine(" + line + ")");
        // Digits 6 to 9 pass the pattern but exceed the lists, so get throws and the catch drops
        // the line.
        int c = Integer.parseInt(k.substring(1, 2));
        // Skips one character after the key, so 'S2T 450' gives setpoint 2 the text '450'.
        String v = line.substring(4);
        if (k.matches("S[0-9]T")) {
          setpoints.get(c).parseInput(v);
        } else if (k.matches("S[0-9]C")) {
          sensorCounts.get(c).parseInput(v);
        } else if (k.matches("A[0-9]L")) {
          alarmLights.get(c).parseInput(v);
        } else if (k.matches("A[0-9]M")) {
          alarmFlags.get(c).parseInput(v);
        } else if (k.matches("A[0-9]R")) {
          relayValues.get(c).parseInput(v);
        }
      }
    } catch (IndexOutOfBoundsException x) {
      Log.d(getClass().getName(), x.toString());
    }
  }

  private void postCallback() {
    if (handler != null && callback != null) {
      handler.post(callback);
    }
  }

  private void flushChannel() {
    channel.flush();
  }

  private void processLines() {
    // Blocks until Channel.readLines returns a batch, which ends at an 'FR' line, at end of stream
    // or on a read error.
    ArrayList<String> lines = (ArrayList<String>)channel.readLines().clone();
    for (String line: lines) {
      parseLine(line);
    }
  }

  public void attach(Handler h, Runnable r) {
    handler = h;
    callback = r;
    // Batches read before the callback was attached are shown too.
    postCallback();
  }

  /**
   * Removes pending posts of m, not of the stored callback if the two differ; without a handler it
   * does nothing.
   */
  public void detach(Runnable m) {
    if (handler != null) {
      handler.removeCallbacks(m);
      handler = null;
      callback = null;
    }
  }

  public boolean isReady() {
    boolean t = mode.isReady()
        && clock.isReady()
        && timeValue.isReady()
        && schedule.isReady()
        && cycles.isReady()
        && modelInfo.isReady()
        && channelCount.isReady();
    // channelCount starts at MAX_CHANNELS, so every channel entry is checked until a count is
    // parsed.
    for (int i = 0; i < channelCount.getValue(); ++i) {
      t = t
          && setpoints.get(i).isReady()
          && sensorCounts.get(i).isReady()
          && alarmLights.get(i).isReady()
          && alarmFlags.get(i).isReady()
          && relayValues.get(i).isReady();
    }
    return t;
  }

  /**
   * An entry that is not ready counts as no alarm.
   */
  public boolean hasAlarm(int i) {
    return (alarmFlags.get(i).isReady() && alarmFlags.get(i).getValue())
           || (alarmLights.get(i).isReady() && alarmLights.get(i).getValue());
  }

  /**
   * Returns whether the channel was open; ModelMonitor stores this as its model status.
   */
  public boolean update() {
    if (channel.isOpen()) {

      flushChannel();
      processLines();
      postCallback();
      return true;
    }
    // Tells the callback too, so that it sees the end.
    postCallback();
    return false;
  }
}
