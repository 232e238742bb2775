package gui;

public class ProgressConverter {
    /**
     Convert seek bar progress to a setpoint value:
     0 stays 0, any other value is shifted up by one.
     */
    static public synchronized int toDisplayValue(int seekBarValue) {
        // Example: 0 gives 0, 1 gives 2, and 5 gives 6; 1 is never returned.
        return seekBarValue == 0 ? 0 : seekBarValue + 1;
    }

    /**
     Convert a setpoint value back to seek bar progress,
     never below 0.
     */
    static public synchronized int toSeekProgress(int displayValue) {
        // Example: 6 gives 5; both 1 and 0 give 0.
        int idx = displayValue - 1;
        return idx < 0 ? 0 : idx;
    }
}
