/*
 * The constructor builds the whole dialog, an EditText prefilled from the TextView inside an
 * alert, and show() only displays it.
 */
package gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog that edits the text of a TextView. OK sets the text and hands the TextView to the
 * listener, if one is given; cancel changes nothing.
 */
public class InputDialog {

    private final AlertDialog.Builder builder;

    public InputDialog(final Context context, final TextView textView, String title, int maxLength,
                       final View.OnClickListener listener) {
        final EditText input = new EditText(context);
        // The length filter also applies to the setText on the next line, so a current text longer
        // than maxLength is already cut when the dialog opens.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setText(textView.getText());
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text is set before the listener runs, so the listener reads the new value
                // from the view it receives.
                textView.setText(input.getText().toString());
                if (listener != null) {
                    listener.onClick(textView);
                }
            }
        });
        builder.setNegativeButton("Abbrechen", null);
    }

    public void show() {
        builder.show();
    }
}
