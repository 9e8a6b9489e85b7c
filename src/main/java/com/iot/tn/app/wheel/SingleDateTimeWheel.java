/*
 * A LinearLayout that inflates six number pickers for day, month, year, hour, minute and second,
 * filled from a Calendar. Chained setters choose the calendar, the time and which columns show.
 * build() must run before any getter, and running it again saves the current picks into the
 * calendar and inflates the pickers anew. The year and month pickers share one listener that caps
 * the day picker at that month's length.
 */
package com.iot.tn.app.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.iot.tn.R;

import java.util.Calendar;

public class SingleDateTimeWheel extends LinearLayout {
    private Context context;
    private Calendar calendar;
    private NumberPicker pickerDay;
    private NumberPicker pickerMonth;
    private NumberPicker pickerYear;
    private NumberPicker pickerHour;
    private NumberPicker pickerMinute;
    private NumberPicker pickerSecond;
    private boolean isDisplayYear;
    private boolean isDisplayDay;
    private boolean isDisplayMonth;
    private boolean isDisplayHour;
    private boolean isDisplayMinute;
    private boolean isDisplaySecond;

    /**
     * Inflation from XML lands here; the calendar starts at the current time and every column
     * except seconds is shown.
     */
    public SingleDateTimeWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.calendar = Calendar.getInstance();
        isDisplayDay = isDisplayMonth = isDisplayYear = isDisplayMinute = isDisplayHour = true;
    }

    public SingleDateTimeWheel(Context context) {
        this(context, Calendar.getInstance());
    }

    /**
     * The calendar is kept by reference, so setTime and build() write into the caller's Calendar
     * object.
     */
    public SingleDateTimeWheel(Context context, Calendar calendar) {
        super(context);
        this.context = context;
        this.calendar = calendar;
        isDisplayDay = isDisplayMonth = isDisplayYear = isDisplayMinute = isDisplayHour = true;
        isDisplaySecond = false;
    }

    /**
     * The first flag switches day, month and year together and the second switches hour and
     * minute; seconds are always hidden afterwards.
     */
    public SingleDateTimeWheel setDisplay(boolean isDisplayDay, boolean isDisplayHour) {
        this.isDisplayDay = this.isDisplayMonth = this.isDisplayYear = isDisplayDay;
        this.isDisplayMinute = this.isDisplayHour = isDisplayHour;
        isDisplaySecond = false;
        return this;
    }

    public SingleDateTimeWheel setDisplayDay(boolean isDisplayDay) {
        this.isDisplayDay = isDisplayDay;
        return this;
    }
    public SingleDateTimeWheel setDisplayMonth(boolean isDisplayMonth) {
        this.isDisplayMonth = isDisplayMonth;
        return this;
    }
    public SingleDateTimeWheel setDisplayHour(boolean isDisplayHour) {
        this.isDisplayHour = isDisplayHour;
        return this;
    }

    public SingleDateTimeWheel setDisplayMinute(boolean isDisplayMinute) {
        this.isDisplayMinute = isDisplayMinute;
        return this;
    }

    public SingleDateTimeWheel setDisplaySecond(boolean isDisplaySecond) {
        this.isDisplaySecond = isDisplaySecond;
        return this;
    }

    public SingleDateTimeWheel setDisplayYear(boolean isDisplayYear) {
        this.isDisplayYear = isDisplayYear;
        return this;
    }

    /**
     * Whichever of year or month changes, the day picker's maximum is recomputed from both current
     * values, e.g. month 2 in year 2023 caps days at 28.
     */
    private android.widget.NumberPicker.OnValueChangeListener onValueChangeListener = new android.widget.NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
            ressetPickerDay(pickerMonth.getValue(),pickerYear.getValue());
        }
    };

    public SingleDateTimeWheel setCalendar(Calendar calendar) {
        this.calendar = calendar;
        return this;
    }

    /**
     * Only the calendar's time fields change; the pickers show them on the next build().
     */
    public SingleDateTimeWheel setTime(int hour, int minute, int second) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return this;
    }

    /**
     * Display setters called after this change the pickers only when build() runs again, which
     * replaces the pickers shown and keeps the values picked in them.
     */
    public SingleDateTimeWheel build() {
        inflateLayout();
        return this;
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (pickerDay != null) {
            // On a rebuild the current selections are saved first, with month turned back to
            // zero-based, so the new pickers start where the old ones were; this must run before
            // removeAllViews drops the old pickers.
            calendar.set(getYearSelect(), getMonthSelect() - 1, getDaySelect(), getHourSelect(), getMinuteSelect(), getSecondSelect());
        }
        // Without clearing, inflating into this layout again would stack a second set of pickers.
        removeAllViews();
        // Inflating with this as root attaches the layout and returns this view, so the lookups
        // below search it.
        View vRoot = inflater.inflate(R.layout.wheel_date_time_layout, this);
        pickerDay = vRoot.findViewById(R.id.pickerDay);
        pickerMonth = vRoot.findViewById(R.id.pickerMonth);
        pickerYear = vRoot.findViewById(R.id.pickerYear);
        pickerHour = vRoot.findViewById(R.id.pickerHour);
        pickerMinute = vRoot.findViewById(R.id.pickerMinute);
        pickerSecond = vRoot.findViewById(R.id.pickerSecond);
        // Pickers show a one-based month, hence MONTH + 1; the day range starts at 1 to 31 for any
        // month and is narrowed only when year or month changes.
        setupPicker(pickerDay, 1, 31, calendar.get(Calendar.DAY_OF_MONTH));
        setupPicker(pickerMonth, 1, 12, calendar.get(Calendar.MONTH) + 1);
        setupPicker(pickerYear, 1970, 2100, calendar.get(Calendar.YEAR));
        setupPicker(pickerHour, 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
        setupPicker(pickerMinute, 0, 59, calendar.get(Calendar.MINUTE));
        setupPicker(pickerSecond, 0, 59, calendar.get(Calendar.SECOND));

        pickerYear.setOnValueChangedListener(onValueChangeListener);
        pickerMonth.setOnValueChangedListener(onValueChangeListener);

        // Visibility is set on the enclosing layouts, so hidden columns keep their values and the
        // getters still return them.
        vRoot.findViewById(R.id.layoutDay).setVisibility(isDisplayDay ? View.VISIBLE : View.GONE);
        vRoot.findViewById(R.id.layoutMonth).setVisibility(isDisplayMonth ? View.VISIBLE : View.GONE);
        vRoot.findViewById(R.id.layoutYear).setVisibility(isDisplayYear ? View.VISIBLE : View.GONE);
        vRoot.findViewById(R.id.layoutHour).setVisibility(isDisplayHour ? View.VISIBLE : View.GONE);
        vRoot.findViewById(R.id.layoutMinute).setVisibility(isDisplayMinute ? View.VISIBLE : View.GONE);
        vRoot.findViewById(R.id.layoutSecond).setVisibility(isDisplaySecond ? View.VISIBLE : View.GONE);
    }

    private void setupPicker(NumberPicker picker, int minimum, int maximum, int value) {
        picker.setWrapSelectorWheel(true);
        picker.setMinValue(minimum);
        picker.setMaxValue(maximum);
        picker.setValue(value);
    }

    private void ressetPickerDay(int month, int year) {
        pickerDay.setMaxValue(getMaxDayOfMonthYear(month, year));
    }

    /**
     * Zero-pads to two digits, e.g. 7 becomes "07".
     */
    private String getStringNum(int num) {
        return String.format("%02d", num);
    }

    /**
     * Takes a one-based month, hence month - 1; getActualMaximum accounts for leap years, e.g. (2,
     * 2024) gives 29.
     */
    private int getMaxDayOfMonthYear(int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Each getter reads its live picker, so all of them need build() to have run first; before
     * that the pickers are null.
     */
    public int getDaySelect() {
        return pickerDay.getValue();
    }

    /**
     * Returns 1 to 12, not Calendar's zero-based month.
     */
    public int getMonthSelect() {
        return pickerMonth.getValue();
    }

    public int getYearSelect() {
        return pickerYear.getValue();
    }

    public int getHourSelect() {
        return pickerHour.getValue();
    }

    public int getMinuteSelect() {
        return pickerMinute.getValue();
    }

    public int getSecondSelect() {
        return pickerSecond.getValue();
    }

    /**
     * Checks the chosen day against the month's real length, e.g. day 31 with month 4 gives a max
     * of 30 and returns false.
     */
    public boolean isDateAvaiable() {
        int max = getMaxDayOfMonthYear(getMonthSelect(), getYearSelect());
        int select = getDaySelect();
        return (select <= max);
    }
}
