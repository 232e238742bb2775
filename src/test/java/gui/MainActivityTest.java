/*
 * Checks the entry screen: the package's launcher intent resolves to MainActivity and shows the
 * connect button, the button starts the device list, and without Bluetooth support it shows a
 * toast and starts nothing.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.jhd.blumifant1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTheMainScreenWithItsConnectButton() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so this fails if
        // another activity becomes the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // isShown is true only if the button and all its ancestors are visible and attached to a
        // window.
        assertTrue(activity.findViewById(R.id.button_connect).isShown());
    }

    @Test
    public void connectButtonOpensTheDeviceList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button connect = activity.findViewById(R.id.button_connect);
        connect.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectBluetoothDevice.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withoutAdapterAToastSaysSo() {
        // Makes the device report no Bluetooth support, so getDefaultAdapter returns null for the
        // screen.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_connect).performClick();
        assertEquals(activity.getString(R.string.device_doesnt_support_bluetooth), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
