package gui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.connection.Connection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provide a click listener for the given context that renames the connected Blumifant.
 */
public class BlumifantNameListener implements View.OnClickListener {

    private final Context context;

    public BlumifantNameListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onClick(final View view) {
        // Unlike the sensor name dialog, this one gets aliasClickListener, so the entered name is
        // also written to the remote device.
        new InputDialog(context, (TextView) view, "Blumifant Name:", 50, aliasClickListener).show();
    }

    View.OnClickListener aliasClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View textViewClicked) {
            try{
                // A connection socket must already be set in Connection; otherwise this
                // line throws a NullPointerException, which is not caught.
                final BluetoothDevice aliasDevice = Connection.getInstance().socket.getRemoteDevice();
                // setAlias is called by reflection; if it fails, the error is only logged and no
                // alias is stored.
                final Method setAliasMethod = aliasDevice.getClass().getMethod("setAlias", String.class);
                if(setAliasMethod != null) {
                    setAliasMethod.invoke(aliasDevice, ((TextView) textViewClicked).getText().toString());
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    };
}
