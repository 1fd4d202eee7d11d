/*
 * Edits one CSV export column's title, data source and format in an alert dialog, and reports them
 * through OnColumnSetListener when OK is pressed. The constructor checks the given source and
 * format against string-array resources and keeps them in selectedType and selectedFormat. It then
 * wires three spinners: the data-source spinner decides which of the two format spinners is shown,
 * and whichever format spinner is visible writes its choice back into selectedFormat. onClick
 * reads the title field and hands it to the listener along with those two fields.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.CsvLayout;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.Arrays;
import java.util.List;

public class CsvColumnDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnColumnSetListener {
        /**
         * Called only for the OK button. source is a csv_column_data_type_value entry or "X", and
         * format is the last value held in selectedFormat, which may be empty.
         */
        void onColumnSet(String title, String source, String format);
    }

    private final View view;
    private final OnColumnSetListener listener;
    /**
     * Current source value: colType when it appears in csv_column_data_type_value, otherwise "X",
     * and replaced on each data-source spinner selection.
     */
    private String selectedType;
    /**
     * Current format value: empty unless the given or picked format appears in the list that fits
     * the current source.
     */
    private String selectedFormat;

    public CsvColumnDialog(Context context, final String colTitle, final String colType, final String colFormat, OnColumnSetListener listener) {

        super(context, 0);

        this.listener = listener;

        // Spinner positions map to these lists by index through get(position) and
        // setSelection(indexOf(...)), so each list must be in the same order as the entries of the
        // spinner it serves.
        final List<String> sourceTypeVal = Arrays.asList(context.getResources().getStringArray(R.array.csv_column_data_type_value));
        final List<String> dateTimeFormatVal =  Arrays.asList(context.getResources().getStringArray(R.array.datetime_type_value));
        final List<String> dataFormat =  Arrays.asList(context.getResources().getStringArray(R.array.date_type_value));

        selectedType = "X";
        if(sourceTypeVal.indexOf(colType) >= 0) {

            selectedType = colType;
        }

        selectedFormat = "";
        // When CsvLayout.isTypeD is true for the source, the format must be a date_type_value
        // entry; for any other source it must be a datetime_type_value entry; otherwise it stays
        // empty.
        if(CsvLayout.isTypeD(selectedType)){

            if(dataFormat.indexOf(colFormat) >= 0){

                selectedFormat = colFormat;
            }
        }
        else if(dateTimeFormatVal.indexOf(colFormat) >= 0 ) {

            selectedFormat = colFormat;
        }

        setIcon(0);
        setTitle(context.getResources().getString(R.string.csv_column_setings));
        setButton(BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_button_positive), this);
        setButton(BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_button_negative), this);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.csv_column_setting_dialog, null);
        setView(view);

        // Anchors the dialog to the top of the window instead of the default centre.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        getWindow().setAttributes(params);


        final Spinner dataSourceSpinner = (Spinner) view.findViewById(R.id.spnCsvColumnDataSource);
        final Spinner typeSpinner = (Spinner) view.findViewById(R.id.spnCsvColumnType);
        final Spinner dateSpinner = (Spinner) view.findViewById(R.id.spnCsvColumnDate);

        // Shows the format spinner matching the chosen data source and preselects the current format
        dataSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedType = sourceTypeVal.get(position);

                int spinnerPos = 0;
                // There are three layouts: an isTypeD source shows the date spinner, a source for
                // which AppUtil.parseIntSafe returns -1 hides the format label and spinner, and
                // any other source shows the date-time spinner.
                if(CsvLayout.isTypeD(selectedType)){

                    CsvColumnDialog.this.view.findViewById(R.id.txtCsvColumnType).setVisibility(View.VISIBLE);
                    typeSpinner.setVisibility(View.GONE);
                    dateSpinner.setVisibility(View.VISIBLE);
                    spinnerPos = dataFormat.indexOf(selectedFormat);
                    // A format from the other list, or an empty one, is not found here and falls
                    // back to position 0.
                    if(spinnerPos == -1) {
                        spinnerPos = 0;
                    }

                    dateSpinner.setSelection(spinnerPos);
                }
                else if(AppUtil.parseIntSafe(selectedType) == -1) {

                    // INVISIBLE rather than GONE keeps the row's space. selectedFormat is left
                    // unchanged for this kind of source.
                    CsvColumnDialog.this.view.findViewById(R.id.txtCsvColumnType).setVisibility(View.INVISIBLE);
                    typeSpinner.setVisibility(View.INVISIBLE);
                    dateSpinner.setVisibility(View.GONE);
                }
                else {

                    CsvColumnDialog.this.view.findViewById(R.id.txtCsvColumnType).setVisibility(View.VISIBLE);
                    typeSpinner.setVisibility(View.VISIBLE);
                    dateSpinner.setVisibility(View.GONE);
                    spinnerPos = dateTimeFormatVal.indexOf(selectedFormat);
                    if(spinnerPos == -1) {
                        spinnerPos = 0;
                    }

                    typeSpinner.setSelection(spinnerPos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        } );

        // The listener is registered before this call so that the starting selection also runs it
        // and sets up the format spinners for the initial source.
        dataSourceSpinner.setSelection(sourceTypeVal.indexOf(selectedType));

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only the visible spinner may write selectedFormat. This keeps the hidden
                // spinner's own selection events, such as its initial position 0, from overwriting
                // a format chosen for the other kind of source.
                if(parent.getVisibility() == View.VISIBLE) {

                    selectedFormat = dateTimeFormatVal.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        } );

        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(parent.getVisibility() == View.VISIBLE) {

                    selectedFormat = dataFormat.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        } );

        ((EditText) view.findViewById(R.id.edtColumnTitile)).setText(colTitle);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The negative button falls through, so AlertDialog just dismisses without calling the
        // listener.
        if(BUTTON_POSITIVE == which) {

            if (listener != null) {

                // The title is read from the field at click time; colTitle only seeded it in the
                // constructor.
                String title = ((EditText) view.findViewById(R.id.edtColumnTitile)).getText().toString();
                listener.onColumnSet(title, selectedType, selectedFormat);
            }
        }
    }
}
