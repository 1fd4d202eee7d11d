/*
 * Drives the CSV export settings panel inside MainActivity. show() makes the panel visible, loads
 * the stored export layout from Organization into a CsvLayout, and wires a separator spinner plus
 * ten column buttons. Each column button carries its index as a tag; clicking it opens
 * CsvColumnDialog, whose callback writes the new title, source and format into the same CsvLayout
 * and refreshes that button's caption. Edits stay in that CsvLayout until Submit, which serializes
 * it to JSON, stores it in Organization when it differs, and saves if Organization reports
 * changes. show() must run before onClick or getButtonCaption, since it sets settings, view and
 * the caption lists.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.CsvLayout;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class CsvColumnSettingsView implements Dialog2, View.OnClickListener {

    public static final String TAG = CsvColumnSettingsView.class.getSimpleName();
    /**
     * BUTTON_IDS and TEXT_IDS are parallel: entry i of each belongs to column i of the CsvLayout,
     * and their length sets how many columns the panel edits.
     */
    private static final int[] BUTTON_IDS = {
            R.id.btnCsvColmunSettings1,
            R.id.btnCsvColmunSettings2,
            R.id.btnCsvColmunSettings3,
            R.id.btnCsvColmunSettings4,
            R.id.btnCsvColmunSettings5,
            R.id.btnCsvColmunSettings6,
            R.id.btnCsvColmunSettings7,
            R.id.btnCsvColmunSettings8,
            R.id.btnCsvColmunSettings9,
            R.id.btnCsvColmunSettings10
    };

    private static final int[] TEXT_IDS = {
            R.id.txtCsvColmunSettings1,
            R.id.txtCsvColmunSettings2,
            R.id.txtCsvColmunSettings3,
            R.id.txtCsvColmunSettings4,
            R.id.txtCsvColmunSettings5,
            R.id.txtCsvColmunSettings6,
            R.id.txtCsvColmunSettings7,
            R.id.txtCsvColmunSettings8,
            R.id.txtCsvColmunSettings9,
            R.id.txtCsvColmunSettings10
    };


    private Resources resources = null;
    private View view = null;
    /**
     * resources, view and settings are assigned in show(). settings is the working copy that every
     * edit goes into before Submit.
     */
    private CsvLayout settings = null;
    /**
     * Each captions list is read at the index found in its matching values list, so both lists of
     * a pair must be in the same order.
     */
    private List<String> typeCaptions;
    private List<String> typeValues;
    private List<String> dateTimeCaptions;
    private List<String> dateTimeValues;
    private List<String> dateCaptions;
    private List<String> dateValues;


    /**
     * Builds "title - source caption" and appends " - format caption" for sources that carry a
     * format. For example, title "In", a source whose parseIntSafe value is 2 and an unknown
     * format give "In - <that source's caption> - <caption of yyyy-MM-dd'T'HH:mm>". An empty title
     * drops the leading "title - " part.
     */
    private String getButtonCaption(int index) {

        String title = settings.getTitle(index);
        if(!title.isEmpty()) {
            title += " - ";
        }

        String type = settings.getSource(index);
        int typeIndex = typeValues.indexOf(type);
        // An unknown source is shown with the last caption in the list.
        if(typeIndex == -1) {
            typeIndex = typeValues.size() - 1;
        }

        title += typeCaptions.get(typeIndex);

        int typeValue = AppUtil.parseIntSafe(type);
        AppUtil.logDebug(TAG, "getButtonCaption captionType:" + typeValue);

        // A positive numeric source is described with a date-time pattern caption and an isTypeD
        // source with a date pattern caption; any other source gets no format part.
        if(typeValue > 0) {

            String formatType =  settings.getFormat(index);
            AppUtil.logDebug(TAG, "getButtonCaption formatType:" + formatType);

            int formatIndex = dateTimeValues.indexOf(formatType);
            // An unknown or empty date-time format is shown as the yyyy-MM-dd'T'HH:mm pattern, the
            // same default that onClick passes to the dialog.
            if(formatIndex == -1) {
                formatIndex = dateTimeValues.indexOf("yyyy-MM-dd'T'HH:mm");
            }

            title += " - " + dateTimeCaptions.get(formatIndex);
        } else if(CsvLayout.isTypeD(type)) {

            String formatType =  settings.getFormat(index);
            AppUtil.logDebug(TAG, "getButtonCaption formatType:" + formatType);

            int formatIndex = dateValues.indexOf(formatType);
            // An unknown or empty format falls back to the first date pattern, as in CsvColumnDialog.
            if(formatIndex == -1) {
                formatIndex = 0;
            }

            title += " - " + dateCaptions.get(formatIndex);
        }

        return title;
    }

    public void close() {
        // Used by the back arrow, Cancel and a successful Submit.
        MainActivity.getInstance().cancelModal2();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCancel() {

        // Hides the panel and returns to the admin menu.
        MainActivity.getInstance().findViewById(R.id.CsvFormatSettings).setVisibility(View.GONE);
        // The AdminMenu is shown again only after the panel is hidden.
        AdminMenu.show2();
    }

    @Override
    public void onClick(View v) {

        // Only the column buttons get a tag in show(), so an untagged view is ignored.
        if(v.getTag() == null) {
            return;
        }

        final int index = (Integer)v.getTag();
        AppUtil.logDebug(TAG, "onClick:" + index);

        String title = settings.getTitle(index);
        String source = settings.getSource(index);
        String format;
        int typeValue = AppUtil.parseIntSafe(source);
        // For a positive numeric source with no stored format, the dialog is seeded with
        // yyyy-MM-dd'T'HH:mm, matching the caption default. Other sources pass the stored format,
        // and the dialog drops it if it isn't in the list for that source.
        if(typeValue > 0) {
           format = settings.getFormat(index);
           if (format.length() == 0) {
                format = "yyyy-MM-dd'T'HH:mm";
           }
        }
        else {
            format = settings.getFormat(index);
        }

        CsvColumnDialog dlg = new CsvColumnDialog(MainActivity.getInstance(), title, source, format,
            new CsvColumnDialog.OnColumnSetListener() {
                @Override
                public void onColumnSet(String title, String source, String format) {

                    AppUtil.logDebug(TAG, "onSetCsvColumn:" + index + " " + title + " " + source + " " + format);
                    // The changes go only into the in-memory CsvLayout; nothing is saved until
                    // Submit.
                    settings.setTitle(index, title);
                    settings.setSource(index, source);
                    settings.setFormat(index, format);

                    ((Button) view.findViewById(CsvColumnSettingsView.BUTTON_IDS[index])).setText(getButtonCaption(index));
                }
            }
        );

        dlg.show();

    }

    @Override
    public void show() {

        AppUtil.logDebug(TAG, "PunchLogView onShow");
        resources = AppPrefs.getInstance().getResources();

        view = MainActivity.getInstance().findViewById(R.id.CsvFormatSettings);
        view.setVisibility(View.VISIBLE);

        String storedCsvFormat = Organization.getInstance().getCsvExportFormat();
        settings = new CsvLayout();
        // The parsed JSON gives the starting layout, and every later edit on this panel changes
        // this object.
        settings.loadJson(storedCsvFormat);

        ArrayAdapter<LabeledItem> adapter = new ArrayAdapter<>(MainActivity.getInstance(), R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        adapter.add(new LabeledItem(0, resources.getString(R.string.csv_separator_comma)));
        adapter.add(new LabeledItem(1, resources.getString(R.string.csv_separator_tab)));
        Spinner separator = (Spinner) view.findViewById(R.id.csvSeparatorType);
        separator.setAdapter(adapter);

        String curSaparatorStr = settings.getSeparator();
        // Only a comma selects position 0, so any other stored separator is shown as tab. The
        // spinner writes back only "," or "\t".
        if(curSaparatorStr.equals(",")) {
            separator.setSelection(0);
        }
        else {
            separator.setSelection(1);
        }

        separator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {

                settings.setSeparator(position == 0? ",": "\t");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        typeCaptions = Arrays.asList(resources.getStringArray(R.array.csv_column_data_type_caption));
        typeValues = Arrays.asList(resources.getStringArray(R.array.csv_column_data_type_value));
        dateTimeCaptions = Arrays.asList(resources.getStringArray(R.array.datetime_type_caption));
        dateTimeValues = Arrays.asList(resources.getStringArray(R.array.datetime_type_value));
        dateCaptions = Arrays.asList(resources.getStringArray(R.array.date_type_caption));
        dateValues = Arrays.asList(resources.getStringArray(R.array.date_type_value));

        // Index i is stored as the button's tag so onClick can find its column. The labels show i
        // + 1, so column 0 is labelled 1.
        for(int i = 0; i < BUTTON_IDS.length; i++) {
            Button btn = (Button) view.findViewById(BUTTON_IDS[i]);
            btn.setOnClickListener(this);
            btn.setTag(i);
            btn.setText(getButtonCaption(i));

            TextView txt = (TextView) view.findViewById(TEXT_IDS[i]);
            txt.setText(resources.getString(R.string.csv_column_setting, (i+1)));
        }

        ((ImageButton) view.findViewById(R.id.imgBtnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               close();
            }
        });

        view.findViewById(R.id.CancelButton).setEnabled(true);
        view.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        view.findViewById(R.id.SubmitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Comparing with the stored string skips setCsvExportFormat when nothing
                    // changed. If toJson throws, the error is logged and the stored format is left
                    // as it was.
                    String csvSettings = settings.toJson();
                    String curCsvExportFormat = Organization.getInstance().getCsvExportFormat();
                    if(!csvSettings.equals(curCsvExportFormat)){

                        Organization.getInstance().setCsvExportFormat(csvSettings);
                    }
                }
                catch(JSONException e) {
                    AppUtil.logException(e);
                }

                // Whether to save is decided by Organization.isModified(), not only by this
                // panel's change. Save errors are logged and the panel stays open.
                if(Organization.getInstance().isModified()) {
                    try {

                        Organization.getInstance().save();
                        Organization.getInstance().refreshFromRemote();
                        MainActivity.scheduleRegisterCheck();
                    }
                    catch(Exception e) {
                        AppUtil.logException(e);
                        return;
                    }
                }

                close();
            }
        });
    }
}
