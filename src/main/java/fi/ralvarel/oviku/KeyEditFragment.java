/*
 * Shows a form for creating, viewing or editing one key, held as a JSONObject that the form edits
 * in place and hands to the host activity through KeyEditListener. onCreateView reads flags and
 * the key JSON from the arguments, fills in defaults for missing fields and copies the values into
 * the text fields and spinners. After that, each click, picker result, text change and spinner
 * selection writes straight back into keyData. Dates are stored as epoch seconds in start and
 * stop, daily times as minutes after midnight in startTime and stopTime, and weekdays as spinner
 * positions in startWd and stopWd. One Calendar and the clickedViewId field are shared between
 * onClick and the two picker listeners, so a picker result lands in whichever field opened it.
 */
package fi.ralvarel.oviku;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import oviku.smartlock.R;

public final class KeyEditFragment extends android.support.v4.app.Fragment implements
        TextWatcher,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener {


    /**
     * The key being edited, parsed from the "data" argument and read throughout, so that argument
     * has to hold a JSON object even for a new key.
     */
    private JSONObject keyData;
    private boolean isNew;
    /**
     * These defaults hold only when there are no arguments; onCreateView otherwise overwrites all
     * four flags from them.
     */
    private boolean isEditable = true;
    private boolean isOwn = false;
    private boolean isAdminFirst = false;

    private TextView titleView;
    private EditText userField;
    private EditText validFromDateField;
    private EditText validFromTimeField;
    private EditText validToDateField;
    private EditText validToTimeField;
    private Spinner weekdayFromSpinner;
    private Spinner weekdayToSpinner;
    private Button saveButton;
    private Button deleteButton;
    private Spinner roleSpinner;

    private KeyEditListener callbacks;
    /**
     * Id of the view last clicked; the picker listeners use it to choose which field and which
     * JSON key to update.
     */
    private int clickedViewId;

    /**
     * Receives results from the date picker that onClick opens for the two date fields; the time
     * is reset to midnight first, so start marks the beginning of the chosen day.
     */
    private final DatePickerDialog
            .OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DATE, dayOfMonth);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            try {

                if (clickedViewId == R.id.validFromDate) {
                    validFromDateField.setText(dateFormat.format(calendar.getTime()));
                    // Milliseconds divided by 1000 give epoch seconds.
                    keyData.put("start", (int) (calendar.getTime().getTime()/1000));

                } else if (clickedViewId == R.id.validToDate) {
                    // Last minute of the selected day
                    calendar.add(Calendar.DATE, 1);
                    calendar.add(Calendar.MINUTE, -1);
                    validToDateField.setText(dateFormat.format(calendar.getTime()));
                    // Example: picking the 10th stores stop as 23:59:00 on the 10th, so the key
                    // still works for that whole day.
                    keyData.put("stop", (int) (calendar.getTime().getTime()/1000));

                } else if (clickedViewId == R.id.validFromTime) {
                    validFromTimeField.setText(timeFormat.format(calendar.getTime()));
                    int time = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
                    keyData.put("startTime", time);
                    // If validToTime has no value, default to 00:00
                    if (validToTimeField.getText().length() == 0) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        validToTimeField.setText(timeFormat.format(calendar.getTime()));
                    }

                } else if (clickedViewId == R.id.validToTime) {
                    validToTimeField.setText(timeFormat.format(calendar.getTime()));
                    int time = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
                    keyData.put("stopTime", time);
                    // If validFromTime has no value, default to 00:00
                    if (validFromTimeField.getText().length() == 0) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        validFromTimeField.setText(timeFormat.format(calendar.getTime()));
                    }
                }
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
            // Any picker result counts as a change, so saving is enabled afterwards.
            saveButton.setEnabled(true);
        }
    };

    /**
     * Receives results from the time picker that onClick opens for the two time fields; only hour
     * and minute are set, and the stored value depends on nothing else.
     */
    private final TimePickerDialog
            .OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            try {

                if (clickedViewId == R.id.validFromDate) {
                    validFromDateField.setText(dateFormat.format(calendar.getTime()));
                    keyData.put("start", (int) (calendar.getTime().getTime()/1000));

                } else if (clickedViewId == R.id.validToDate) {
                    // Last minute of the selected day
                    calendar.add(Calendar.DATE, 1);
                    calendar.add(Calendar.MINUTE, -1);
                    validToDateField.setText(dateFormat.format(calendar.getTime()));
                    keyData.put("stop", (int) (calendar.getTime().getTime()/1000));

                } else if (clickedViewId == R.id.validFromTime) {
                    validFromTimeField.setText(timeFormat.format(calendar.getTime()));
                    // Minutes after midnight: 14:30 gives 14 * 60 + 30 = 870.
                    int time = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
                    keyData.put("startTime", time);
                    // If validToTime has no value, default to 00:00
                    if (validToTimeField.getText().length() == 0) {
                        // Only the other field's text is filled in; its value in keyData is left
                        // as it was.
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        validToTimeField.setText(timeFormat.format(calendar.getTime()));
                    }

                } else if (clickedViewId == R.id.validToTime) {
                    validToTimeField.setText(timeFormat.format(calendar.getTime()));
                    // Example: 16:00 stores stopTime 960.
                    int time = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
                    keyData.put("stopTime", time);
                    // If validFromTime has no value, default to 00:00
                    if (validFromTimeField.getText().length() == 0) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        validFromTimeField.setText(timeFormat.format(calendar.getTime()));
                    }
                }

            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
            saveButton.setEnabled(true);
        }
    };

    /**
     * The date fields use the locale's default date format, and the time fields use a fixed
     * 24-hour pattern.
     */
    private final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * One calendar is reused by onCreateView, onClick and both listeners; each use sets the fields
     * it depends on before reading them.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Implemented by the host activity; both methods receive the keyData object this fragment has
     * been editing.
     */
    public interface KeyEditListener {
        void onSave(JSONObject jsonObject);
        void onDelete(JSONObject jsonObject);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement KeyEditListener, or this cast throws
        // ClassCastException.
        callbacks = (KeyEditListener) context;
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_edit, container, false);

        titleView = (TextView) view.findViewById(R.id.edit_key_title);

        validFromDateField = (EditText) view.findViewById(R.id.validFromDate);
        validFromDateField.setOnClickListener(this);

        validToDateField = (EditText) view.findViewById(R.id.validToDate);
        validToDateField.setOnClickListener(this);

        userField = (EditText) view.findViewById(R.id.user);
        // The watcher is added before the saved name is set below, so that setText also runs
        // onTextChanged.
        userField.addTextChangedListener(this);

        roleSpinner = (Spinner) view.findViewById(R.id.role_spinner);
        // Role positions: 0 sets allowEdit, 2 shows the limits section and keeps the limits on
        // save, and 1 does neither.
        ArrayAdapter<CharSequence> roleAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.user_roles, R.layout.spinner_item);
        roleAdapter.setDropDownViewResource(R.layout.spinner_item);
        roleSpinner.setAdapter(roleAdapter);

        validFromTimeField = (EditText) view.findViewById(R.id.validFromTime);
        validFromTimeField.setOnClickListener(this);

        validToTimeField = (EditText) view.findViewById(R.id.validToTime);
        validToTimeField.setOnClickListener(this);

        // Both weekday spinners share one adapter; its positions 0 to 6 are what startWd and
        // stopWd store.
        ArrayAdapter<CharSequence> weekdayAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.weekdays, R.layout.spinner_item);
        weekdayAdapter.setDropDownViewResource(R.layout.spinner_item);

        weekdayFromSpinner = (Spinner) view.findViewById(R.id.weekday_from);
        weekdayFromSpinner.setAdapter(weekdayAdapter);
        weekdayToSpinner = (Spinner) view.findViewById(R.id.weekday_to);
        weekdayToSpinner.setAdapter(weekdayAdapter);

        saveButton = (Button) view.findViewById(R.id.save_key);
        saveButton.setOnClickListener(this);

        deleteButton = (Button) view.findViewById(R.id.delete_key);
        deleteButton.setOnClickListener(this);

        if (getArguments() != null) {
            // getBoolean returns false for a missing entry, so an absent flag means false.
            isNew = getArguments().getBoolean("isNew");
            isEditable = getArguments().getBoolean("isEditable");
            isOwn = getArguments().getBoolean("isOwn", false);
            isAdminFirst = getArguments().getBoolean("isAdminFirst");

            try {
                keyData = new JSONObject(getArguments().getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (isAdminFirst) {

            // The snackbar shows after an 800 ms delay. The null check skips it if getActivity()
            // returns null by then.
            final Handler h = new Handler();
            final int delay = 800;
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Snackbar.make(getView(),
                                getString(R.string.master_user_text),
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            }, delay);
            // Focus moves to the name field straight away, without waiting for the snackbar.
            userField.requestFocus();
        }

        // A new key starts today at midnight with no expiry (stop 0), no edit rights, weekdays
        // from position 0 to 6, and 06:00 to 16:00 (360 and 960 minutes) as its daily hours.
        if (isNew) {
            try {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                keyData.put("start", (long) (calendar.getTime().getTime()/1000));
                keyData.put("stop", 0);
                keyData.put("allowEdit", false);
                keyData.put("startWd", 0);
                keyData.put("stopWd", 6);
                keyData.put("startTime", 360);
                keyData.put("stopTime", 960);

                validFromTimeField.setText(timeFormat.format(calendar.getTime()));
                validToTimeField.setText(timeFormat.format(calendar.getTime()));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set title and button texts
            titleView.setText(getString(R.string.add_new_key));
            saveButton.setText(getString(R.string.save_key));
            // A key that does not exist yet cannot be deleted, so the button is hidden.
            deleteButton.setVisibility(View.GONE);
            weekdayToSpinner.setSelection(6);
        } else {
            titleView.setText(getString(R.string.edit_key));
            saveButton.setText(getString(R.string.save_key));
            // An existing key starts with saving disabled until something changes.
            saveButton.setEnabled(false);
        }
        // Runs after the new/edit branch, so read-only mode replaces that title, disables every
        // input and hides both buttons.
        if (!isEditable) {
            titleView.setText(getString(R.string.key_details));
            userField.setEnabled(false);
            roleSpinner.setEnabled(false);
            validFromDateField.setEnabled(false);
            validToDateField.setEnabled(false);
            validFromTimeField.setEnabled(false);
            validToTimeField.setEnabled(false);
            weekdayFromSpinner.setEnabled(false);
            weekdayToSpinner.setEnabled(false);
            saveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        // Runs after the read-only block, so an own key can be shown read-only and still be
        // renamed.
        if (isOwn) {
            // The user name of the own key can still be edited and saved
            userField.setEnabled(true);
            saveButton.setVisibility(View.VISIBLE);
        }
        try {
            if (keyData.has("user")) {
                // userField already has its TextWatcher, so this also runs onTextChanged, which
                // writes the same name back and enables saveButton.
                userField.setText(keyData.getString("user"));
            }
            // Activation date
            if (keyData.optLong("start") > 0) {
                Date d = new Date(keyData.getLong("start") * 1000L);
                calendar.setTime(d);
                validFromDateField.setText(dateFormat.format(calendar.getTime()));
            }
            // Expire date
            if (keyData.optLong("stop") > 0) {
                Date d = new Date(keyData.getLong("stop") * 1000L);
                calendar.setTime(d);
                validToDateField.setText(dateFormat.format(calendar.getTime()));
            }
            // The role is derived from the data: allowEdit true picks position 0, otherwise a
            // stored startWd picks the limited role at 2, and anything else picks 1. This runs
            // before the weekday defaults below are added, so those defaults do not affect the
            // choice.
            if (keyData.getBoolean("allowEdit")) {
                roleSpinner.setSelection(0);
            } else if (keyData.has("startWd")) {
                roleSpinner.setSelection(2);
            } else {
                roleSpinner.setSelection(1);
            }

            // From time
            if (!keyData.has("startTime")) {
                // Missing daily times default to 08:00 (480 minutes) and 12:00 (720 minutes).
                keyData.put("startTime", 480);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            // Add minutes so that we can format the date as time
            calendar.add(Calendar.MINUTE, keyData.getInt("startTime"));
            // Example: a startTime of 480 moves midnight forward to 08:00.
            validFromTimeField.setText(timeFormat.format(calendar.getTime()));
            // To time
            if (!keyData.has("stopTime")) {
                keyData.put("stopTime", 720);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            // Add minutes so that we can format the date as time
            calendar.add(Calendar.MINUTE, keyData.getInt("stopTime"));
            validToTimeField.setText(timeFormat.format(calendar.getTime()));

            // From day of week
            if (!keyData.has("startWd")) {
                keyData.put("startWd", 0);
            }
            // The stored number is used directly as the spinner position.
            weekdayFromSpinner.setSelection(keyData.getInt("startWd"));

            // To day of week
            if (!keyData.has("stopWd")) {
                keyData.put("stopWd", 6);
            }
            weekdayToSpinner.setSelection(keyData.getInt("stopWd"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listeners are attached only after the spinners have been set from keyData; from here
        // on, each selection writes its position back through onItemSelected.
        roleSpinner.setOnItemSelectedListener(this);
        weekdayFromSpinner.setOnItemSelectedListener(this);
        weekdayToSpinner.setOnItemSelectedListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // Stored for the picker listeners, which run later and need to know which field opened
        // them.
        clickedViewId = v.getId();

        try {

            if (clickedViewId == R.id.validFromDate) {

                // The picker opens on the stored start date, converted from seconds to
                // milliseconds.
                Date d = new Date((long) keyData.getLong("start") * 1000L);
                calendar.setTime(d);
                new DatePickerDialog(getActivity(),
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)).show();
                return;

            } else if (clickedViewId == R.id.validToDate) {

                // With no expiry set, the picker opens on today's date.
                Date d = new Date();
                if (keyData.getLong("stop") > 0) {
                    // Set expire date
                    d = new Date((long) keyData.getLong("stop") * 1000L);
                }
                calendar.setTime(d);
                new DatePickerDialog(getActivity(),
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)).show();
                return;

            } else if (clickedViewId == R.id.validFromTime) {

                // Midnight plus the stored minutes gives the hour and minute to preselect; for
                // example, 960 opens at 16:00.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.add(Calendar.MINUTE, keyData.getInt("startTime"));
                new TimePickerDialog(getActivity(),
                        timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true).show();
                return;

            } else if (clickedViewId == R.id.validToTime) {

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.add(Calendar.MINUTE, keyData.getInt("stopTime"));
                new TimePickerDialog(getActivity(),
                        timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true).show();
                return;

            } else if (clickedViewId == R.id.save_key) {

                // An end time of 00:00 is saved as 1440 minutes, meaning the end of the day rather
                // than its start.
                if (keyData.has("stopTime") && keyData.getInt("stopTime") == 0) {
                    // Set to 24:00
                    keyData.put("stopTime", (24 * 60));
                }
                if (roleSpinner.getSelectedItemPosition() != 2) {
                    // Limits are only kept for the role that shows them
                    keyData.remove("start");
                    keyData.remove("stop");
                    keyData.remove("startTime");
                    keyData.remove("stopTime");
                    keyData.remove("startWd");
                    keyData.remove("stopWd");
                }
                if (!keyData.has("user") || keyData.getString("user").equals("")) {
                    // Check that username is not empty
                    Snackbar.make(getView(),
                            R.string.key_required, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // callbacks is assigned in onAttach and set to null in onDetach.
                callbacks.onSave(keyData);
                // After the host has the data, the fragment leaves the screen by popping the back
                // stack.
                getActivity().getSupportFragmentManager().popBackStack();
                return;

            } else if (clickedViewId == R.id.delete_key) {

                // Delete hands the same keyData object to the host and leaves the screen at once.
                callbacks.onDelete(keyData);
                getActivity().getSupportFragmentManager().popBackStack();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // TextWatcher callback
    public void afterTextChanged(Editable s) {
    }

    // TextWatcher callback
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // TextWatcher callback
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            // Each text change stores the whole current text as user and enables saving.
            keyData.put("user", s.toString());
            saveButton.setEnabled(true);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

    }

    // Spinner onItemSelectedListener callback
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (parent.getId() == R.id.role_spinner) {

                if (position == 2) {
                    // Only the limited role at position 2 shows the date, time and weekday limits.
                    getView().findViewById(R.id.key_limits_ll).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.key_limits_ll).setVisibility(View.GONE);
                }
                // allowEdit is true only for position 0.
                keyData.put("allowEdit", (position == 0));

            } else if (parent.getId() == R.id.weekday_from) {

                // The position indexes R.array.weekdays, from 0 to 6.
                keyData.put("startWd", position);

            } else if (parent.getId() == R.id.weekday_to) {

                keyData.put("stopWd", position);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any spinner selection enables saving.
        saveButton.setEnabled(true);
    }

    // Spinner onItemSelectedListener callback
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
