/*
 * Builds a form of extra input fields from the JSON parameter list that the application object
 * supplies, with one labelled widget per entry, and writes every value back to the application
 * object when the screen pauses. setContent rebuilds the whole form on each resume: it tags each
 * input with an AViewInfo and collects it in allFields, and onPause walks that set and turns each
 * widget's state into a string according to its display type. Date and time fields open picker
 * dialogs that write into the TextView held in the static curField, which the activity and both
 * dialog classes share. The field's name is saved across recreation so that a reopened picker can
 * be tied to the rebuilt view.
 */
package com.torlafen.gorequest;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdditionalInfo extends AppCompatActivity {

    private GORequestApp ad;
    private LinearLayout extraLayout;
    /**
     * Static so the nested static picker dialogs can reach it; it holds the date or time field a
     * picker was last opened for, and it outlives each rebuild of the form.
     */
    private static TextView curField;
    /**
     * Every input view of the current form; onPause reads back only the views held here.
     */
    private Set<View> allFields;
    private String restoredField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ad = (GORequestApp) getApplication();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.additionalinfo);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        extraLayout = findViewById(R.id.additionalextra);
        allFields = new HashSet<>();
        // the field a picker dialog was open for when the screen was saved
        restoredField = savedInstanceState == null ? null : savedInstanceState.getString("curField");
        // Keeps the keyboard closed when the screen opens, even if the form starts with a text
        // field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Building here rather than in onCreate rebuilds the form from the stored values each time
        // the screen returns, for example after another activity.
        setContent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores only the field's name, not the view, because the views are recreated; onCreate
        // reads it back under the same "curField" key.
        if (curField != null)
            outState.putString("curField", ((AViewInfo) curField.getTag()).objectName);
    }

    @Override
    public void onDestroy() {
        ad.GOLog("AdditionalInfo: onDestroy");
        super.onDestroy();
    }

    // gather all the fields when the activity is being dismissed
    @Override
    public void onPause() {

        ad.GOLog("AdditionalInfo: onPause");

        try {
            View curView;
            for (Iterator<View> it = allFields.iterator(); it.hasNext(); ) {
                curView = it.next();
                AViewInfo aWidget = (AViewInfo)curView.getTag();
                String value = "";
                // The display type chosen in setContent decides which widget class the view is
                // cast to; an unknown type saves the empty string.
                switch (aWidget.displayType) {
                    case 0:
                        EditText aText = (EditText) curView;
                        value = aText.getText().toString();
                        break;
                    case 3:
                    case 4:
                        TextView aTextView = (TextView) curView;
                        value = aTextView.getText().toString();
                        break;
                    case 2:
                        ListView aList = (ListView) curView;
                        // Checked positions can hold both true and false entries, so only the true
                        // ones are kept; with choices A, B and C and with A and C checked, the
                        // value is "A|C", the same form that setContent splits on.
                        SparseBooleanArray chosen = aList.getCheckedItemPositions();
                        String curString;
                        StringBuilder outstr = new StringBuilder("");
                        for (int i = 0; i < chosen.size(); i++) {
                            if (chosen.valueAt(i)) {
                                curString = aWidget.pickList[chosen.keyAt(i)];
                                if (outstr.length() > 0)
                                    outstr.append("|");
                                outstr.append(curString);
                            }
                        }

                        value = outstr.toString();

                        break;
                    case 1:
                        Spinner aSpinner = (Spinner) curView;
                        int spinPos = aSpinner.getSelectedItemPosition();
                        // Position 0 is the "(Please Select)" entry added in setContent, so it
                        // saves an empty value; the other positions are shifted down by one, so
                        // position 2 over choices A, B gives "B".
                        if (spinPos != 0)
                            value = aWidget.pickList[spinPos - 1];
                        break;
                    default:
                        break;
                }

                // Every field is written, even an empty one, so clearing a field overwrites its
                // earlier stored value.
                ad.setAdditionalField(aWidget.objectName, value);
            }

        } catch (Exception ex) {
            // Any exception ends the loop at that field; the fields after it keep whatever value
            // was stored before.
            ad.GOLog("AdditionalInfo: onPause: exception: " + ex.toString());
        }

        super.onPause();
    }

    /**
     * Builds a fresh vertical layout of label-and-input pairs from ad.getAdditionalParameters(),
     * then swaps it into extraLayout inside a ScrollView; if fetching the parameters throws, it
     * returns before adding any view.
     */
    private void setContent() {
        JSONObject curParm;

        LinearLayout l1 = new LinearLayout(this);
        l1.setOrientation(LinearLayout.VERTICAL);
        l1.setBackgroundColor(Color.WHITE);

        // initialize the LayoutParams for the layouts above
        ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        l1.setLayoutParams(l);

        JSONArray parmArray;
        // each build makes new views: only these are read back in onPause
        allFields.clear();
        // a picker dialog still open writes to the new view of its field
        String pickedField = curField != null ? ((AViewInfo) curField.getTag()).objectName : restoredField;
        try {
            parmArray = ad.getAdditionalParameters();
        } catch (Exception ex) {
            return;
        }

        for (int i=0; i<parmArray.length(); i++) {
            try {

                curParm = parmArray.getJSONObject(i);
                String curObj = curParm.optString("o", "");

                // Entries the application object reports as special get neither a label nor an
                // input here.
                if (ad.isSpecialParm(curObj))
                    continue;

                TextView labField = new TextView(this);
                labField.setBackgroundColor(Color.WHITE);
                StringBuilder sb = new StringBuilder(curParm.optString("l",""));
                // An "r" value of 1 adds a trailing " *" to the label.
                if (curParm.optInt("r",0) == 1)
                    sb.append(" *");
                labField.setText(sb.toString());
                // The stored value prefills the input; onPause writes back under the same name.
                String curValue = ad.getAdditionalField(curParm.getString("o"));
                LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                pl.leftMargin = 5;
                labField.setLayoutParams(pl);
                labField.setTextColor(getResources().getColor(R.color.label_color));
                l1.addView(labField);

                // The "d" value picks the widget; a type outside 0 to 4 gets a label and no input.
                int curType = curParm.optInt("d",0);
                switch(curType) {

                    case 0: // single line of free form text
                        EditText textField = new EditText(this);
                        // The tag links the view to its field name and type so onPause can read
                        // the view back without the JSON.
                        textField.setTag(new AViewInfo(curObj, curType));
                        allFields.add(textField);
                        textField.setText(curValue);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.bottomMargin = 10;
                        lp.leftMargin = 5;
                        lp.rightMargin = 5;
                        textField.setLayoutParams(lp);
                        textField.setLines(1);
                        textField.setInputType(InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);

                        ad.setBorderColor(textField);
                        l1.addView(textField);

                        break;

                    case 1: // is a spinner

                        Spinner spld = new Spinner(this);
                        allFields.add(spld);

                        // The choices come from the pick list named by the "p" key.
                        String[] pickList = ad.getPickList(curParm.optString("p",""));
                        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        cp.bottomMargin = 10;
                        spld.setLayoutParams(cp);

                        spld.setTag(new AViewInfo(curObj, curType, pickList));

                        // The adapter list puts a placeholder in front, so adapter position equals
                        // choice index plus one; choices A, B become "(Please Select)", A, B.
                        String[] axList = new String[pickList.length+1];
                        axList[0] = "(Please Select)";
                        System.arraycopy(pickList, 0, axList, 1, pickList.length);

                        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, axList);
                        spAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item );
                        spld.setAdapter(spAdapter);
                        if (curValue.length() > 0) {
                            for (int j = 0; j < pickList.length; j++) {
                                if (curValue.equals(pickList[j])) {
                                    // Passing false selects without animating; a stored value that
                                    // is not among the choices leaves the spinner on its first
                                    // entry, the placeholder.
                                    spld.setSelection(j + 1, false);
                                    break;
                                }
                            }
                        } else
                            spld.setSelection(0,false);

                        l1.addView(spld);

                        break;

                    case 2: // multiple choiceListView listview

                        ListView listView = new ListView(this);
                        allFields.add(listView);

                        String[] cList = ad.getPickList(curParm.optString("p",""));

                        // The height allows one preferred list row per choice, so 3 choices at a
                        // 64-pixel row give 192 pixels and the list sits at a fixed full length
                        // inside the ScrollView.
                        int listViewHeight = (int) getListItemHeight() * cList.length;

                        LinearLayout.LayoutParams lpListView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,listViewHeight);
                        listView.setHorizontalScrollBarEnabled(false);
                        lpListView.bottomMargin = 10;
                        lpListView.leftMargin = 5;
                        lpListView.rightMargin = 5;

                        listView.setLayoutParams(lpListView);
                        listView.setTag(new AViewInfo(curObj, curType, cList));

                        ArrayAdapter<String> listAdapter;
                        listAdapter = new ArrayAdapter<>(this, R.layout.additional_multiple_row, cList);
                        listView.setAdapter(listAdapter);
                        listView.setDividerHeight(0);

                        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        // The pattern escapes "|" because split takes a regular expression; each
                        // stored part checks the first choice it equals, and a part not among the
                        // choices is ignored.
                        String curArray[] = curValue.split("\\|");
                        for(int k=0; k<curArray.length;k++) {
                            for(int j=0;j<cList.length;j++) {
                                if (curArray[k].equals(cList[j])) {
                                    listView.setItemChecked(j,true);
                                    break;
                                }
                            }
                        }

                        l1.addView(listView);

                        break;

                    case 3: // is a textview that makes a date picker

                    case 4: // is a textview that makes a time picker

                        TextView selectionField = new TextView(this);
                        selectionField.setTag(new AViewInfo(curObj, curType));
                        allFields.add(selectionField);
                        selectionField.setText(curValue);
                        // Points curField at the rebuilt view when a picker was open for this
                        // field, so the picker's result lands on the view now on screen.
                        if (curObj.equals(pickedField))
                            curField = selectionField;

                        LinearLayout.LayoutParams selectLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        selectLayoutParams.bottomMargin = 10;
                        selectLayoutParams.leftMargin = 5;
                        selectLayoutParams.rightMargin = 5;
                        selectionField.setLayoutParams(selectLayoutParams);
                        selectionField.setLines(1);
                        selectionField.setPadding(10,10,10,10);

                        ad.setBorderColor(selectionField);
                        if (curType == 3) {
                            // Date fields open the date picker and time fields open the time
                            // picker; curField is set before the dialog shows so its callback
                            // knows which view to fill.
                            selectionField.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View curView) {
                                    curField = (TextView) curView;
                                    DialogFragment newFragment = new DatePickerFragment();
                                    newFragment.show(getSupportFragmentManager(), "datePicker");
                                }
                            });
                        } else {
                            selectionField.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View curView) {
                                    curField = (TextView) curView;
                                    DialogFragment newFragment = new TimePickerFragment();
                                    newFragment.show(getSupportFragmentManager(), "timePicker");
                                }
                            });
                        }

                        l1.addView(selectionField);

                        break;
                }
            } catch (Exception ex) {
            }
        }

        // create a scrollview to hold the entire layout
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Filling the viewport stretches the white layout to full height when the form is shorter
        // than the screen.
        sv.setFillViewport(true);

        sv.addView(l1);


        // remove any layouts that might be in place already
        if (extraLayout.getChildCount() > 0) {
            // Removing the previous form keeps repeated resumes from stacking copies of it.
            extraLayout.removeAllViews();
        }

        extraLayout.addView(sv);

        // move slider to the top ...
        sv.post(new Runnable() {
            public void run() {
                sv.scrollTo(0, 0);
            }
        });



    }

    /**
     * Tag data for each input view: the field name, its display type and, for spinners and lists,
     * the choices that map a position back to a value.
     */
    public class AViewInfo {
        public String objectName;
        public int displayType;
        public String pickList[];

        public AViewInfo(String o, int d) {
            objectName = o;
            displayType = d;
        }

        public AViewInfo(String o, int d, String[] pl) {
            objectName = o;
            displayType = d;
            pickList = pl;
        }
    }

    /**
     * A date picker seeded from the current field's text; the "MM/dd/yyyy" pattern matches what
     * onDateSet writes, and text that does not parse, such as an empty field, leaves today's date.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // null when the dialog is restored after the process was ended: the dialog then
            // restores its own saved value
            String curText = curField == null ? "" : curField.getText().toString();
            int year, month, day;
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
            final Calendar c = Calendar.getInstance();
            try {
                c.setTime(formatter.parse(curText));
            } catch(Exception pex) {
            }

            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The month arrives zero-based, so it is raised by one; month 0 and day 5 give
            // "01/05/" followed by the year.
            curField.setText(String.format("%02d/%02d/%d",(month+1),dayOfMonth,year));
        }
    }

    /**
     * A time picker seeded from the field's "h:mm a" text, falling back to the current time when
     * the text does not parse; the 24-hour setting changes only how the dialog displays, not what
     * is written.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // null when the dialog is restored after the process was ended: the dialog then
            // restores its own saved value
            String curText = curField == null ? "" : curField.getText().toString();
            int hour, minute;
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
            final Calendar c = Calendar.getInstance();
            try {
                c.setTime(formatter.parse(curText));
            } catch(Exception pex) {
            }

            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);

            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Converts the 24-hour result to 12-hour text with AM or PM: hour 0 becomes 12 AM, hour 12
         * drops to 0 and is shown as 12 PM, and 13 with minute 5 becomes "1:05 PM".
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            String ampm;
            if (hourOfDay >= 12) {
                hourOfDay = hourOfDay - 12;
                ampm = "PM";
            } else {
                ampm = "AM";
            }
            if (hourOfDay == 0) {
                hourOfDay = 12;
            }

            curField.setText(String.format("%d:%02d %s", hourOfDay, minute, ampm));
        }
    }

    /**
     * Resolves the theme's preferred list item height and converts it to pixels for the current
     * screen's display metrics.
     */
    private float getListItemHeight() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        TypedValue.coerceToString(typedValue.type, typedValue.data);

        final DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
        return typedValue.getDimension(displayMetrics);
    }
}
