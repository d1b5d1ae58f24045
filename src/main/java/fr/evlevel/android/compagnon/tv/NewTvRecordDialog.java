/*
 * Builds and runs the dialog that creates or edits a TV recording, either a single recording or a
 * weekly repeating generator. The constructor seeds a record from a programme or from defaults.
 * showOptionsDialog inflates the form and copies the record's times into millisecond fields, and
 * the date, time and duration pickers change those fields and redraw the buttons through
 * refreshDateButtons. Network requests fill the channel, disk and margin widgets in the
 * background. OK calls sendRecord, which writes the widgets back into the record and picks a
 * create or edit call, reporting progress through NewTVRecordListener. Every method except the
 * constructor needs the view inflated by showOptionsDialog.
 */
package fr.evlevel.android.compagnon.tv;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;

import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.RecordDataInterface;
import fr.evlevel.android.fbxosapi.entity.TVBouquet;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVProgram;
import fr.evlevel.android.fbxosapi.entity.TVRecord;
import fr.evlevel.android.fbxosapi.entity.TVRecordConfiguration;
import fr.evlevel.android.fbxosapi.entity.TVRecordGenerator;
import fr.evlevel.android.fbxosapi.entity.TVRecordMedia;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the editing state for one recording. The same instance can show its form more than once,
 * because sendRecord calls showOptionsDialog again when a generator has no repeat day.
 */
public class NewTvRecordDialog {

    public Context mContext;
    public View mOptionsView;
    /**
     * Working copy of the start, in milliseconds. The pickers change it, and it reaches the
     * record, in seconds, only in sendRecord, so Cancel leaves the record's times as they were.
     */
    public long mStartTimeMillis;
    /**
     * Working copy of the end, in milliseconds. It may fall before the start, which getDuration
     * and sendRecord read as the end falling on the next day.
     */
    public long mEndTimeMillis;
    /**
     * After the constructor this is never null. It is either a TVRecord or a TVRecordGenerator,
     * and that type decides which controls are shown and which request sendRecord sends.
     */
    public RecordDataInterface mRecord;
    /**
     * When true, the pickers and the labels use the Europe/Paris time zone instead of the device
     * zone. It starts false and keeps its value across rebuilds of the form.
     */
    public boolean isFrenchTime;
    /**
     * Optional. Every callback checks it for null before calling it.
     */
    public NewTVRecordListener mNewTVRecordListener;
    /**
     * Seven flags, one for each entry of the repeat-days string array. showOptionsDialog assigns
     * it again each time it runs, and the multi-choice dialog changes it in place.
     */
    public boolean[] mCheckedRepeatDays;
    /**
     * Kept so that displayMediaError can close the form when no disk is usable.
     */
    public AlertDialog mDialog;

    /**
     * When record is null, a new TVRecord is made. Without a programme it starts now and lasts
     * 3600 s, which is one hour. With a programme it copies the programme's date, duration, title
     * and subtitle. When a record is given, uuid and program are ignored.
     */
    public NewTvRecordDialog(Context context, String uuid, TVProgram program, TVRecord record) {
        mContext = context;
        mRecord = record;

        if (mRecord == null) {
            mRecord = new TVRecord();

            if (program == null) {
                // Converts milliseconds to the seconds the record uses. For example,
                // 1,700,000,000,123 ms becomes 1,700,000,000 s, and the leftover milliseconds are
                // dropped.
                mRecord.setStartTime(new Date().getTime() / 1000);
                mRecord.setDuration(3600);
                mRecord.setChannelUuid(uuid);
            } else {
                mRecord.setStartTime(program.date);
                mRecord.setDuration(program.duration);
                mRecord.setName(program.title);
                mRecord.setSubname(program.subtitle);
                mRecord.setChannelUuid(uuid);
            }
        }
    }

    /**
     * Opens the form for a new record. The listener is set before the form is shown, so that
     * sendRecord can report back to it.
     */
    public static void build(Context context, NewTVRecordListener newTVRecordListener, String channelUuid, TVProgram program) {
        NewTvRecordDialog newTvRecordDialog = new NewTvRecordDialog(context, channelUuid, program, null);
        newTvRecordDialog.mNewTVRecordListener = newTVRecordListener;
        newTvRecordDialog.showOptionsDialog();
    }

    /**
     * Order matters here. The time fields are loaded before the first refreshDateButtons call, and
     * the Paris checkbox gets its state before that call because refreshDateButtons reads the
     * checkbox. When sendRecord calls this again, it inflates a fresh view and reloads the times
     * from mRecord, which sendRecord has already updated with the edited values.
     */
    public final void showOptionsDialog() {
        mOptionsView = View.inflate(mContext, R.layout.popup_pvr_options, null);

        // The record holds seconds, so they are scaled to milliseconds. For example, 1,700,000,000
        // s becomes 1,700,000,000,000 ms.
        mStartTimeMillis = mRecord.getStartTime() * 1000;
        mEndTimeMillis = mRecord.getEndTime() * 1000;

        // One listener serves every date, time, duration and repeat button and chooses its action
        // from the id of the view that was clicked.
        final View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // The current flags are passed in as the starting checks, and each tap writes
                    // straight into mCheckedRepeatDays. The OK button therefore needs no handler:
                    // the choices are already applied however the dialog is closed.
                    case R.id.pvr_dialog_repeat_days -> new AlertDialog.Builder(mContext)
                            .setTitle(R.string.pvr_edit_dialog_repeat_button)
                            .setMultiChoiceItems(mContext.getResources().getStringArray(R.array.pvr_edit_dialog_repeat_days),
                                    mCheckedRepeatDays, (dialog, which, isChecked) -> {
                                        mCheckedRepeatDays[which] = isChecked;
                                    })
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    // Opens a date picker on the current start day, read in the chosen zone.
                    case R.id.pvr_dialog_start_day -> {
                        Calendar calendar = new GregorianCalendar();
                        calendar.setTimeInMillis(mStartTimeMillis);

                        if (isFrenchTime) {
                            calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                        }

                        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // The picked date goes onto both the start and the end, and each
                                // keeps its own time of day. Example: start 23:30 and end 00:30 on
                                // the next day, then date D is picked. The start becomes D 23:30
                                // and the end becomes D 00:30. The end is now before the start, so
                                // getDuration and sendRecord still treat it as one hour that ends
                                // the next day.
                                Calendar calendar = new GregorianCalendar();

                                // The zone is set before the time is loaded, so that the year,
                                // month and day fields are set in that zone.
                                if (isFrenchTime) {
                                    calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                                }

                                calendar.setTimeInMillis(mStartTimeMillis);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                mStartTimeMillis = calendar.getTimeInMillis();

                                Calendar endCalendar = new GregorianCalendar();

                                if (isFrenchTime) {
                                    endCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                                }

                                endCalendar.setTimeInMillis(mEndTimeMillis);
                                endCalendar.set(Calendar.YEAR, year);
                                endCalendar.set(Calendar.MONTH, month);
                                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                mEndTimeMillis = endCalendar.getTimeInMillis();

                                refreshDateButtons(null);
                            }
                        };

                        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, onDateSetListener,
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();
                    }
                    // Only the start moves. The end stays where it is, so the duration grows or
                    // shrinks.
                    case R.id.pvr_dialog_start_time -> {
                        Calendar currentTime = new GregorianCalendar();
                        currentTime.setTimeInMillis(mStartTimeMillis);

                        if (isFrenchTime) {
                            currentTime.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                        }

                        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                        int minute = currentTime.get(Calendar.MINUTE);

                        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                Calendar calendar = new GregorianCalendar();

                                if (isFrenchTime) {
                                    calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                                }

                                calendar.setTimeInMillis(mStartTimeMillis);
                                // Keeps the day and changes the clock. For example, 20:15:30
                                // becomes 21:00:00 when 21:00 is picked, because the seconds are
                                // set to zero.
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.set(Calendar.SECOND, 0);
                                mStartTimeMillis = calendar.getTimeInMillis();

                                refreshDateButtons(null);
                            }

                        };
                        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, onTimeSetListener, hour, minute, true);
                        timePickerDialog.show();
                    }
                    // Only the end moves. Picking a time earlier than the start makes the end
                    // count as the next day, so start 23:00 with end 01:00 is a duration of two
                    // hours.
                    case R.id.pvr_dialog_end_time -> {
                        Calendar currentTime = new GregorianCalendar();
                        currentTime.setTimeInMillis(mEndTimeMillis);

                        if (isFrenchTime) {
                            currentTime.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                        }

                        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                        int minute = currentTime.get(Calendar.MINUTE);

                        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                Calendar calendar = new GregorianCalendar();
                                if (isFrenchTime) {
                                    calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                                }
                                calendar.setTimeInMillis(mEndTimeMillis);
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.set(Calendar.SECOND, 0);
                                mEndTimeMillis = calendar.getTimeInMillis();

                                refreshDateButtons(null);
                            }
                        };

                        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, onTimeSetListener, hour, minute, true);
                        timePickerDialog.show();
                    }
                    // A 24-hour time picker doubles as an hours and minutes duration picker, so
                    // the longest duration it can give is 23:59.
                    case R.id.pvr_dialog_duration -> {
                        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                // The duration is turned into seconds. For example, 1 h 30 gives
                                // 3600 + 1800 = 5400.
                                setDuration(hourOfDay * 3600 + minute * 60);
                            }
                        };
                        int duration = getDuration();
                        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, onTimeSetListener, 0, 0, true);
                        // Seconds are split into hours and minutes for the picker. For example,
                        // 5400 gives 1 and 90 % 60 = 30.
                        timePickerDialog.updateTime(duration / 3600, duration / 60 % 60);
                        timePickerDialog.show();
                    }
                }
            }
        };

        CheckBox isFrenchTimeCheckBox = mOptionsView.findViewById(R.id.pvr_dialog_french_time);
        // A rebuilt dialog keeps the Paris option chosen in the previous one.
        isFrenchTimeCheckBox.setChecked(isFrenchTime);
        // Checking the box switches the zone used by the pickers and redraws every label in the
        // new zone.
        CompoundButton.OnCheckedChangeListener frenchTimeCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == R.id.pvr_dialog_french_time) {
                    isFrenchTime = isChecked;
                    refreshDateButtons(null);
                }
            }
        };

        // When the device already follows Paris rules, the option would change nothing, so the box
        // is hidden and no listener is attached to it.
        if (TimeZone.getDefault().hasSameRules(TimeZone.getTimeZone("Europe/Paris"))) {
            isFrenchTimeCheckBox.setVisibility(View.GONE);
        } else {
            isFrenchTimeCheckBox.setOnCheckedChangeListener(frenchTimeCheckedListener);
        }

        // The only call that passes the listener. Later redraws pass null, so the click handlers
        // are attached once for each inflated view.
        refreshDateButtons(dateClickListener);

        TextView title = mOptionsView.findViewById(R.id.pvr_edit_popup_title_field);
        title.setText(mRecord.getName());

        TextView subTitle = mOptionsView.findViewById(R.id.pvr_edit_popup_subtitle_field);
        subTitle.setText(mRecord.getSubname());

        Spinner quality = mOptionsView.findViewById(R.id.pvr_dialog_quality);
        Spinner type = mOptionsView.findViewById(R.id.pvr_dialog_type);

        // A record with an id already exists on the server. Its own quality, type, margins and
        // disk are shown. A new record instead takes defaults from Configuration and fetches
        // margins and disks from the server.
        if (mRecord != null && mRecord.getId() != null) {
            // Spinner positions are enum ordinals. sendRecord maps them back with
            // values()[position], so the spinner entries must follow the enum order.
            quality.setSelection(mRecord.getQualityIndex());
            type.setSelection(mRecord.getChannelTypeIndex());
            TextView prePadding = mOptionsView.findViewById(R.id.pvr_record_prepadding);
            TextView postPadding = mOptionsView.findViewById(R.id.pvr_record_postpadding);

            // For a finished recording, only the title and subtitle stay editable. The start day
            // stays disabled because refreshDateButtons only ever keeps or clears its enabled
            // state.
            if (mRecord instanceof TVRecord && ((TVRecord) mRecord).state == TVRecord.State.finished) {
                mOptionsView.findViewById(R.id.pvr_dialog_channel).setEnabled(false);
                mOptionsView.findViewById(R.id.pvr_dialog_start_day).setEnabled(false);
                mOptionsView.findViewById(R.id.pvr_dialog_end_time).setEnabled(false);
                mOptionsView.findViewById(R.id.pvr_dialog_start_time).setEnabled(false);
                mOptionsView.findViewById(R.id.pvr_dialog_duration).setEnabled(false);
                prePadding.setEnabled(false);
                postPadding.setEnabled(false);
                quality.setEnabled(false);
                type.setEnabled(false);
                title.requestFocus();
            }

            // Margins are stored in seconds and shown in minutes. For example, 300 s shows as 5,
            // and 90 s shows as 1 because integer division drops the rest.
            prePadding.setText(Integer.toString(mRecord.getMarginBefore() / 60));
            postPadding.setText(Integer.toString(mRecord.getMarginAfter() / 60));

            Spinner hardDriveSpinner = mOptionsView.findViewById(R.id.pvr_dialog_hard_drive);
            // The disk is fixed for an existing record. The single String entry is never read
            // back, because sendRecord reads the disk spinner only for records with no id.
            hardDriveSpinner.setEnabled(false);

            ArrayAdapter<String> diskAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, new String[]{mRecord.getMedia()});
            diskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hardDriveSpinner.setAdapter(diskAdapter);
        } else {
            Configuration configuration = Configuration.getInstance(mContext.getApplicationContext());
            // The configured defaults are used as spinner positions through their ordinals.
            quality.setSelection(configuration.getDefaultPVRQuality().ordinal());
            type.setSelection(configuration.getDefaultPVRSource().ordinal());

            // Both requests fill the form when they answer. A failed configuration request leaves
            // the margin fields as they are, and a failed or empty disk list closes the form
            // through displayMediaError.
            startConfigRequest();
            startMediaRequest();
        }

        // A generator brings its saved days. Anything else starts with seven false flags, so
        // isRepeated is false until the user checks a day.
        if (mRecord instanceof TVRecordGenerator) {
            mCheckedRepeatDays = ((TVRecordGenerator) mRecord).getCheckedRepeatDays();
        } else {
            mCheckedRepeatDays = new boolean[7];
        }

        View repeatTimeButton = mOptionsView.findViewById(R.id.pvr_dialog_repeat_days);

        // An existing single recording cannot become repeating, so the button is hidden. A new
        // record shows it, and checking any day makes sendRecord create a generator instead of a
        // plain recording.
        if (mRecord.getId() != null && mRecord instanceof TVRecord) {
            repeatTimeButton.setVisibility(View.GONE);
        } else {
            repeatTimeButton.setVisibility(View.VISIBLE);
            repeatTimeButton.setOnClickListener(dateClickListener);
        }

        // OK hands off to sendRecord. Cancel discards the edits, because the record is only
        // changed inside sendRecord.
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.pvr_edit_dialog_title)
                .setView(mOptionsView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendRecord();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        // Requested for both new and existing records. Until this chain completes, the channel
        // spinner stays empty, and sendRecord stops with a toast if OK is pressed before then.
        startChannelListRequest();
    }

    /**
     * Moves the end relative to the current start. For example, 5400 s puts the end 5,400,000 ms
     * after the start. The largest picker value, 86,340 s, gives 86,340,000 ms, which is well
     * inside the int range.
     */
    public final void setDuration(int duration) {
        mEndTimeMillis = mStartTimeMillis + duration * 1000;
        refreshDateButtons(null);
    }

    /**
     * Returns the gap in seconds between start and end. An end earlier than the start is taken as
     * the same clock time on the next day, so one day is added. For example, start 23:30 and end
     * 00:30 on the same date gives -23 h + 24 h = 3600 s.
     */
    public final int getDuration() {
        int duration;
        if (mEndTimeMillis < mStartTimeMillis) {
            duration = (int) (mEndTimeMillis - mStartTimeMillis + DateUtils.DAY_IN_MILLIS) / 1000;
        } else {
            duration = (int) (mEndTimeMillis - mStartTimeMillis) / 1000;
        }

        return duration;
    }

    /**
     * Redraws the start day, start time, end time and duration labels from the millisecond fields.
     * A non-null listener is also attached to those buttons. All text is formatted with the French
     * locale, so the weekday names are French.
     */
    public final void refreshDateButtons(View.OnClickListener dateClickListener) {
        Button startDay = mOptionsView.findViewById(R.id.pvr_dialog_start_day);
        Button startTime = mOptionsView.findViewById(R.id.pvr_dialog_start_time);
        Button endTime = mOptionsView.findViewById(R.id.pvr_dialog_end_time);
        CheckBox isFrenchTimeCheckBox = mOptionsView.findViewById(R.id.pvr_dialog_french_time);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.FRENCH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.FRENCH);

        // Without the checkbox, the formatters use the device's default zone.
        if (isFrenchTimeCheckBox.isChecked()) {
            TimeZone timeZone = TimeZone.getTimeZone("Europe/Paris");
            timeFormat.setTimeZone(timeZone);
            dateFormat.setTimeZone(timeZone);
            dayFormat.setTimeZone(timeZone);
        }

        // Repeating records are defined by weekdays rather than a calendar day, so the day button
        // is disabled for them. Once disabled, as for a finished recording, it stays so.
        startDay.setEnabled(startDay.isEnabled() && !(mRecord instanceof TVRecordGenerator));

        if (dateClickListener != null) {
            startDay.setOnClickListener(dateClickListener);
            startTime.setOnClickListener(dateClickListener);
            endTime.setOnClickListener(dateClickListener);
        }

        // Six days ahead of now in the device zone, so the labels cover today plus the next six
        // days.
        Calendar sixDaysAhead = new GregorianCalendar();
        sixDaysAhead.add(Calendar.DAY_OF_MONTH, 6); // One week 0 to 6

        // A start more than six days away shows as dd/MM/yyyy. A nearer start, including one in
        // the past, shows as today, tomorrow or the weekday name.
        if (mStartTimeMillis > sixDaysAhead.getTimeInMillis()) {
            startDay.setText(dateFormat.format(new Date(mStartTimeMillis)));
        } else {
            Calendar currentDate = new GregorianCalendar();
            Calendar beginningDate = new GregorianCalendar();

            if (isFrenchTime) {
                currentDate.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                beginningDate.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            }

            beginningDate.setTimeInMillis(mStartTimeMillis);

            // Both the day of the year and the year are compared, so the same day number in
            // another year does not count as today.
            if (beginningDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR) && beginningDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
                startDay.setText(mContext.getString(R.string.pvr_today));
            } else {
                // Moves one day forward to test for tomorrow. Calendar handles the year change, so
                // the last day of a year rolls over to day 1 of the next year.
                currentDate.add(Calendar.DATE, 1);

                if (beginningDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR) && beginningDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
                    startDay.setText(mContext.getString(R.string.pvr_tomorrow));
                } else {
                    startDay.setText(dayFormat.format(new Date(mStartTimeMillis)));
                }
            }
        }

        // HH:mm is 24-hour time. For example, 21:05 shows as 21:05, not as 9:05.
        startTime.setText(timeFormat.format(new Date(mStartTimeMillis)));
        endTime.setText(timeFormat.format(new Date(mEndTimeMillis)));

        Button duration = mOptionsView.findViewById(R.id.pvr_dialog_duration);

        if (dateClickListener != null) {
            duration.setOnClickListener(dateClickListener);
        }

        int durationSeconds = getDuration();
        // Shown as hours and minutes. For example, 5400 s shows as 01:30.
        duration.setText(String.format("%02d:%02d", durationSeconds / 3600, durationSeconds / 60 % 60));
    }

    /**
     * Copies the widgets into mRecord, makes the end fall after the start, and sends one of five
     * requests: create a generator, edit a generator, edit a finished recording, edit a scheduled
     * recording, or create a recording. The dialog has already closed when this runs, so an early
     * return sends nothing, although the name and subtitle have already been written into mRecord.
     */
    public final void sendRecord() {
        TextView titleField = mOptionsView.findViewById(R.id.pvr_edit_popup_title_field);
        mRecord.setName(titleField.getText().toString());

        TextView subtitleField = mOptionsView.findViewById(R.id.pvr_edit_popup_subtitle_field);
        mRecord.setSubname(subtitleField.getText().toString());

        Spinner channel = mOptionsView.findViewById(R.id.pvr_dialog_channel);
        // The selection is null while the channel list has not loaded, or when the named bouquet
        // was not found.
        TVBouquetChannel tvBouquetChannel = (TVBouquetChannel) channel.getSelectedItem();

        if (tvBouquetChannel != null) {
            mRecord.setChannelUuid(tvBouquetChannel.uuid);
        } else {
            Toast.makeText(mContext, R.string.pvr_no_channel_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Spinner quality = mOptionsView.findViewById(R.id.pvr_dialog_quality);
        // The spinner position is taken as the Quality ordinal, so the entry order must match the
        // enum order.
        mRecord.setChannelQuality(TVRecord.Quality.values()[quality.getSelectedItemPosition()]);

        Spinner type = mOptionsView.findViewById(R.id.pvr_dialog_type);
        TVBouquetChannel.Stream.Type streamType = TVBouquetChannel.Stream.Type.values()[type.getSelectedItemPosition()];

        if (streamType == TVBouquetChannel.Stream.Type.auto) {
            streamType = null; // Auto is sent as an unset stream type
        }

        mRecord.setChannelType(streamType);

        TextView prePaddingView = mOptionsView.findViewById(R.id.pvr_record_prepadding);
        // An empty field means no margin. Minutes become seconds, so 5 becomes 300.
        int prePadding = 0;
        if (!TextUtils.isEmpty(prePaddingView.getText())) {
            prePadding = Integer.parseInt(prePaddingView.getText().toString()) * 60;
        }

        TextView postPaddingView = mOptionsView.findViewById(R.id.pvr_record_postpadding);
        int postPadding = 0;
        if (!TextUtils.isEmpty(postPaddingView.getText())) {
            postPadding = Integer.parseInt(postPaddingView.getText().toString()) * 60;
        }

        // Uses the same next-day rule as getDuration, so start 23:30 with end 00:30 is sent as one
        // hour instead of a negative span. At most one day is added.
        if (mEndTimeMillis < mStartTimeMillis) {
            // Add 24 hours to end time millis
            mEndTimeMillis += DateUtils.DAY_IN_MILLIS;
        }

        // Milliseconds become seconds, and any leftover milliseconds are dropped.
        mRecord.setStartTime(mStartTimeMillis / 1000);
        mRecord.setEndTime(mEndTimeMillis / 1000);
        mRecord.setMargins(prePadding, postPadding);

        // All three callbacks act the same way. They exist separately only because each request
        // returns a different type.
        FbxCallback<TVRecordGenerator> recordGeneratorCallback = new FbxCallback<TVRecordGenerator>() {
            @Override
            public void onSuccess(TVRecordGenerator tvRecordGenerator) {
                if (mNewTVRecordListener != null) {
                    mNewTVRecordListener.onRequestCompleted();
                }
            }

            @Override
            public void onFailure(ApiException fbxException) {
                if (mNewTVRecordListener != null) {
                    mNewTVRecordListener.onError(fbxException);
                }
            }
        };

        FbxCallback<TVRecord.Finished> finishedRecordCallback = new FbxCallback<TVRecord.Finished>() {
            @Override
            public void onSuccess(TVRecord.Finished finished) {
                if (mNewTVRecordListener != null) {
                    mNewTVRecordListener.onRequestCompleted();
                }
            }

            @Override
            public void onFailure(ApiException fbxException) {
                if (mNewTVRecordListener != null) {
                    mNewTVRecordListener.onError(fbxException);
                }
            }
        };

        FbxCallback<TVRecord> recordCallback = new FbxCallback<TVRecord>() {
            @Override
            public void onSuccess(TVRecord tvRecord) {
                if (mNewTVRecordListener != null) {
                    mNewTVRecordListener.onRequestCompleted();
                }
            }

            @Override
            public void onFailure(ApiException fbxException) {
                if (mNewTVRecordListener != null) {
                    mNewTVRecordListener.onError(fbxException);
                }
            }
        };

        // Read once, before the branches, from the flags as they were when OK was pressed.
        boolean isRepeated = isRepeated();

        // The disk is chosen only for new records. With no selected disk, the record keeps the
        // media value it already had.
        if (mRecord.getId() == null) {
            Spinner media = mOptionsView.findViewById(R.id.pvr_dialog_hard_drive);
            TVRecordMedia tvRecordMedia = (TVRecordMedia) media.getSelectedItem();

            if (tvRecordMedia != null) {
                mRecord.setMedia(tvRecordMedia.media);
            }
        }

        // A TVRecord with at least one repeat day becomes a new generator. Otherwise a finished
        // recording with an id goes to the finished-edit call, any other recording with an id goes
        // to the scheduled-edit call, and a recording without an id is created. An existing
        // TVRecord has its repeat button hidden, so only new records can reach the generator
        // branch.
        if (mRecord instanceof TVRecord) {
            TVRecord record = (TVRecord) mRecord;

            if (isRepeated) {
                // The generator is built from the filled-in record and the checked days.
                TVRecordGenerator recordGenerator = new TVRecordGenerator(record, mCheckedRepeatDays);
                EvlevelOsService.Factory.getInstance().createTvRecordGenerator(recordGenerator).enqueue(recordGeneratorCallback);
            } else {
                if (mRecord.getId() != null) {
                    // The runtime subclass, not the state, chooses the endpoint for finished
                    // recordings.
                    if (record instanceof TVRecord.Finished) {
                        EvlevelOsService.Factory.getInstance().editFinishedTvRecord(record.id, (TVRecord.Finished) record).enqueue(finishedRecordCallback);
                    } else {
                        EvlevelOsService.Factory.getInstance().editProgrammedTvRecord(record.id, record).enqueue(recordCallback);
                    }
                } else {
                    EvlevelOsService.Factory.getInstance().createTvRecord(record).enqueue(recordCallback);
                }
            }
        } else if (mRecord instanceof TVRecordGenerator) {
            // Pressing OK in the error popup reopens the form, which reloads mCheckedRepeatDays
            // from the generator's getCheckedRepeatDays, because the cleared flags were never
            // written back to it. Closing the popup any other way ends the edit, and
            // onStartRequest is not called.
            if (!isRepeated) {
                // TVRecordGenerator need at least one repeated day
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.error_default_popup_title)
                        .setMessage(R.string.pvr_edit_popup_repeated_day_missing_error_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showOptionsDialog();
                            }
                        })
                        .show();

                return;
            }

            TVRecordGenerator recordGenerator = (TVRecordGenerator) mRecord;
            // The edited days are stored on the generator before it is sent.
            recordGenerator.setCheckedRepeatDays(mCheckedRepeatDays);
            EvlevelOsService.Factory.getInstance().editTvRecordGenerator(recordGenerator.id, recordGenerator).enqueue(recordGeneratorCallback);
        }

        // Skipped on the two early returns, so a listener sees onStartRequest only after
        // sendRecord has run to the end.
        if (mNewTVRecordListener != null) {
            mNewTVRecordListener.onStartRequest();
        }
    }

    /**
     * Sorts the list in place and shows each channel as its number followed by its name from
     * EntityCache.tvChannels. It then selects the record's channel by uuid. When no uuid matches,
     * the spinner keeps its default selection.
     */
    public final void setChannels(ArrayList<TVBouquetChannel> channels) {
        Collections.sort(channels, TVBouquetChannel.COMPARATOR);

        Spinner channel = mOptionsView.findViewById(R.id.pvr_dialog_channel);
        ArrayAdapter<TVBouquetChannel> channelAdapter = new ArrayAdapter<TVBouquetChannel>(mContext, android.R.layout.simple_spinner_item, channels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                configureView(view, position);

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);

                configureView(view, position);

                return view;
            }

            private void configureView(View view, int position) {
                TVBouquetChannel tvBouquetChannel = getItem(position);
                // The cache is filled by startChannelListRequest before this chain reaches
                // setChannels.
                TVChannel tvChannel = EntityCache.tvChannels.get(tvBouquetChannel.uuid);

                String label;
                if (tvChannel != null) {
                    // For example, number 2 with a cached name N shows as "2 - N". A channel that
                    // is not in the cache shows as "2 --".
                    label = tvBouquetChannel.number + " - " + tvChannel.name;
                } else {
                    label = tvBouquetChannel.number + " --";
                }
                TextView textView = (TextView) view;
                textView.setText(label);
            }
        };
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channel.setAdapter(channelAdapter);

        String channelUuid = mRecord.getChannelUuid();
        if (channelUuid != null) {
            for (int i = 0, max = channels.size(); i < max; i++) {
                TVBouquetChannel tvBouquetChannel = channels.get(i);

                if (tvBouquetChannel.uuid.equals(channelUuid)) {
                    channel.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * First step of a chain: channel names, then bouquets, then the matching bouquet's channels,
     * then setChannels. The names are fetched only while the cache is empty. A failure at any step
     * is ignored, and the channel spinner stays empty.
     */
    public final void startChannelListRequest() {
        if (EntityCache.tvChannels != null) {
            getTVBouquetList();
        } else {
            FbxCallback<Map<String, TVChannel>> callback = new FbxCallback<Map<String, TVChannel>>() {
                @Override
                public void onSuccess(Map<String, TVChannel> tvChannels) {
                    // The map is copied into a new HashMap before it is cached, and it is reused
                    // for later dialogs.
                    EntityCache.tvChannels = new HashMap<>(tvChannels);
                    getTVBouquetList();
                }

                @Override
                public void onFailure(ApiException fbxException) {
                }
            };

            EvlevelOsService.Factory.getInstance().getTvChannels().enqueue(callback);
        }
    }

    /**
     * Fetches every bouquet and passes a copy of the list on to getBouquetChannelList.
     */
    public final void getTVBouquetList() {
        FbxCallback<List<TVBouquet>> callback = new FbxCallback<List<TVBouquet>>() {
            @Override
            public void onSuccess(List<TVBouquet> tvBouquets) {
                getBouquetChannelList(new ArrayList<>(tvBouquets));
            }

            @Override
            public void onFailure(ApiException fbxException) {
            }
        };

        EvlevelOsService.Factory.getInstance().getTvBouquets().enqueue(callback);
    }

    /**
     * Finds the bouquet by its name and fetches its channels for setChannels. A null list or a
     * missing bouquet ends the chain quietly.
     */
    public final void getBouquetChannelList(ArrayList<TVBouquet> tvBouquets) {
        if (tvBouquets == null) {
            return;
        }

        // -1 marks that no match was found.
        long evlevelTvBouquetId = -1;

        for (TVBouquet tvBouquet : tvBouquets) {
            // Only the bouquet named exactly "Evlevel TV" feeds the spinner. Without it the
            // spinner stays empty.
            if ("Evlevel TV".equals(tvBouquet.name)) {
                evlevelTvBouquetId = tvBouquet.id;
                break;
            }
        }

        if (evlevelTvBouquetId == -1) {
            return;
        }

        FbxCallback<List<TVBouquetChannel>> callback = new FbxCallback<List<TVBouquetChannel>>() {
            @Override
            public void onSuccess(List<TVBouquetChannel> tvBouquetChannels) {
                setChannels(new ArrayList<>(tvBouquetChannels));
            }

            @Override
            public void onFailure(ApiException fbxException) {
            }
        };

        EvlevelOsService.Factory.getInstance().getTvBouquetChannels(evlevelTvBouquetId).enqueue(callback);
    }

    /**
     * Runs only for new records. It overwrites both margin fields with the server defaults
     * converted from seconds to minutes, so 120 s becomes 2, even if the user has already typed a
     * value.
     */
    public final void startConfigRequest() {
        FbxCallback<TVRecordConfiguration> callback = new FbxCallback<TVRecordConfiguration>() {
            @Override
            public void onSuccess(TVRecordConfiguration tvRecordConfiguration) {
                TextView prePadding = mOptionsView.findViewById(R.id.pvr_record_prepadding);
                prePadding.setText(Integer.toString(tvRecordConfiguration.marginBefore / 60));

                TextView postPadding = mOptionsView.findViewById(R.id.pvr_record_postpadding);
                postPadding.setText(Integer.toString(tvRecordConfiguration.marginAfter / 60));
            }

            @Override
            public void onFailure(ApiException fbxException) {
            }
        };

        EvlevelOsService.Factory.getInstance().getTvRecordsConfiguration().enqueue(callback);
    }

    /**
     * An empty list or a failed request closes the form through displayMediaError. Otherwise the
     * disk spinner is filled, and each dropdown row adds the remaining recording time for the
     * currently selected quality and stream type. The record's own disk is preselected when it is
     * set.
     */
    public final void startMediaRequest() {
        FbxCallback<List<TVRecordMedia>> callback = new FbxCallback<List<TVRecordMedia>>() {
            @Override
            public void onSuccess(List<TVRecordMedia> tvRecordMedia) {
                if (tvRecordMedia.size() == 0) {
                    displayMediaError();
                    return;
                }

                ArrayList<TVRecordMedia> records = new ArrayList<>(tvRecordMedia);
                Spinner diskSpinner = mOptionsView.findViewById(R.id.pvr_dialog_hard_drive);
                Spinner qualitySpinner = mOptionsView.findViewById(R.id.pvr_dialog_quality);
                Spinner typeSpinner = mOptionsView.findViewById(R.id.pvr_dialog_type);
                ArrayAdapter<TVRecordMedia> diskAdapter = new ArrayAdapter<TVRecordMedia>(mContext, android.R.layout.simple_spinner_item, records) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);

                        // Read each time a row is drawn, so a change of quality or type shows in
                        // the next opened dropdown.
                        TVRecord.Quality lookupQuality = TVRecord.Quality.values()[qualitySpinner.getSelectedItemPosition()];

                        if (lookupQuality == TVRecord.Quality.auto) {
                            lookupQuality = TVRecord.Quality.hd; // Default quality if auto is selected
                        }

                        TVBouquetChannel.Stream.Type lookupType = TVBouquetChannel.Stream.Type.values()[typeSpinner.getSelectedItemPosition()];

                        if (lookupType == TVBouquetChannel.Stream.Type.auto) {
                            lookupType = TVBouquetChannel.Stream.Type.iptv; // Default type if auto is selected
                        }

                        TVRecordMedia disk = getItem(position);
                        // The remaining time is looked up by stream type name and then by quality
                        // name. A missing quality entry counts as 0 and shows as full.
                        JsonElement jsonTime = disk.recordTime.getAsJsonObject(lookupType.name()).get(lookupQuality.name());

                        long recordTime = 0;
                        if (jsonTime != null)
                            recordTime = jsonTime.getAsLong();

                        String availableText;
                        if (recordTime == 0) {
                            availableText = mContext.getString(R.string.pvr_storage_full);
                        } else {
                            // Splits the seconds into days, hours and minutes. For example, 93,780
                            // s is 1 day (86,400 s); 7,380 s remain, which is 2 hours; and 93,780
                            // % 3600 = 180 s, which is 3 minutes.
                            int days = (int) (recordTime / 86400);
                            int hours = (int) ((recordTime % 86400) / 3600);
                            int minutes = (int) ((recordTime % 3600) / 60);

                            String daysText = "";
                            if (days > 0) {
                                daysText = mContext.getResources().getQuantityString(R.plurals.pvr_remaining_day, days, days);
                            }
                            // Hours are shown whenever there are days, even zero hours. Minutes
                            // are always shown.
                            if (days > 0 || hours > 0) {
                                daysText += " " + mContext.getResources().getQuantityString(R.plurals.pvr_remaining_hour, hours, hours);
                            }
                            daysText += " " + mContext.getResources().getQuantityString(R.plurals.pvr_remaining_minute, minutes, minutes);

                            availableText = daysText;
                        }

                        tv.setText(Html.fromHtml(tv.getText() + " (" + availableText + ")"));
                        return tv;
                    }
                };
                diskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                diskSpinner.setAdapter(diskAdapter);

                // Preselects the record's disk when its media matches a listed one. Otherwise the
                // first disk stays selected.
                String defaultMedia = mRecord.getMedia();
                if (!TextUtils.isEmpty(defaultMedia)) {
                    for (int i = 0, max = records.size(); i < max; i++) {
                        TVRecordMedia disk = records.get(i);

                        if (disk.media.equals(defaultMedia)) {
                            diskSpinner.setSelection(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiException fbxException) {
                displayMediaError();
            }
        };

        EvlevelOsService.Factory.getInstance().getTvRecordsMediaList().enqueue(callback);
    }

    /**
     * Shows an error popup. Dismissing the popup in any way also closes the form, since there is
     * no disk to record on. mDialog is checked because it is assigned only near the end of
     * showOptionsDialog, after this request has started.
     */
    public final void displayMediaError() {
        AlertDialog.Builder mediaErrorDialogBuilder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.pvr_media_error_dialo_title)
                .setMessage(R.string.pvr_media_error_dialog_message)
                .setPositiveButton(android.R.string.ok, null);
        AlertDialog mediaErrorDialog = mediaErrorDialogBuilder.show();
        mediaErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    /**
     * @return true when at least one repeat day is checked
     */
    public final boolean isRepeated() {
        // The all-false array built for a record that is not a generator gives false.
        for (boolean day : mCheckedRepeatDays) {
            if (day) {
                return true;
            }
        }
        return false;
    }

    /**
     * sendRecord calls onStartRequest once a request has been sent, and then the request's
     * callback calls onRequestCompleted or onError with the ApiException it received.
     */
    public interface NewTVRecordListener {
        void onError(Exception fbxException);

        void onStartRequest();

        void onRequestCompleted();
    }
}
