/*
 * A row of seven day toggles that reads and writes the chosen days as one long bit mask. The
 * constructor inflates the layout into this view, finds each button, labels it and registers this
 * view as its check listener. getCheckedDays ORs one constant per checked button, setCheckedDays
 * checks each button whose bit is set, and any toggle change reports the new mask to the listener
 * given to setOnCheckedDaysChangeListener.
 */
package com.kg.kgsolutions.prioritylist.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.kg.kgsolutions.prioritylist.R;

import java.util.Locale;

public class WeekDaysView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Each day owns one bit, four bits apart: mon is bit 0, tue bit 4, and so on up to sun at bit
     * 24, so all seven fit in an int and combine with |.
     */
    public static final int mon = 0x1;
    public static final int tue = 0X10;
    public static final int wed = 0X100;
    public static final int thu = 0X1000;
    public static final int fri = 0X10000;
    public static final int sat = 0x100000;
    public static final int sun = 0X1000000;

    private static final String MON = "mon";
    private static final String TUE = "tue";
    private static final String WED = "wed";
    private static final String THU = "thu";
    private static final String FRI = "fri";
    private static final String SAT = "sat";
    private static final String SUN = "sun";

    ToggleButton monBtn;
    ToggleButton tueBtn;
    ToggleButton wedBtn;
    ToggleButton thuBtn;
    ToggleButton friBtn;
    ToggleButton satBtn;
    ToggleButton sunBtn;

    private onCheckedDaysChangeListener listener = null;

    public WeekDaysView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaches the inflated children to this layout, so the weekday ids below are found among
        // this view's own children.
        LayoutInflater.from(context).inflate(R.layout.weekdays_layout, this, true);

        //noinspection ResourceType,ResourceType
        monBtn = (ToggleButton) findViewById(R.id.weekday_1);
        //noinspection ResourceType,ResourceType
        tueBtn = (ToggleButton) findViewById(R.id.weekday_2);
        //noinspection ResourceType,ResourceType
        wedBtn = (ToggleButton) findViewById(R.id.weekday_3);
        //noinspection ResourceType,ResourceType
        thuBtn = (ToggleButton) findViewById(R.id.weekday_4);
        //noinspection ResourceType,ResourceType
        friBtn = (ToggleButton) findViewById(R.id.weekday_5);
        //noinspection ResourceType,ResourceType
        satBtn = (ToggleButton) findViewById(R.id.weekday_6);
        //noinspection ResourceType,ResourceType
        sunBtn = (ToggleButton) findViewById(R.id.weekday_7);

        setupToggleButtons(MON, monBtn);
        setupToggleButtons(TUE, tueBtn);
        setupToggleButtons(WED, wedBtn);
        setupToggleButtons(THU, thuBtn);
        setupToggleButtons(FRI, friBtn);
        setupToggleButtons(SAT, satBtn);
        setupToggleButtons(SUN, sunBtn);
    }

    /**
     * Gives the plain, on and off states the same label so the text does not change when toggled;
     * upper-casing uses the device's default locale.
     */
    private void setupToggleButtons(String toggleText, ToggleButton btn) {

        Locale locale = Locale.getDefault();

        btn.setText(toggleText.toUpperCase(locale));
        btn.setTextOn(toggleText.toUpperCase(locale));
        btn.setTextOff(toggleText.toUpperCase(locale));
        btn.setOnCheckedChangeListener(this);
    }

    public interface onCheckedDaysChangeListener {
        void onChange(long flags);
    }

    /**
     * Example: with only mon and fri checked the result is 0x1 | 0x10000 = 0x10001; with none
     * checked it is 0.
     */
    public long getCheckedDays() {
        long checkedDays = 0;

        if (monBtn.isChecked()) {
            checkedDays |= mon;
        }

        if (tueBtn.isChecked()) {
            checkedDays |= tue;
        }

        if (wedBtn.isChecked()) {
            checkedDays |= wed;
        }

        if (thuBtn.isChecked()) {
            checkedDays |= thu;
        }

        if (friBtn.isChecked()) {
            checkedDays |= fri;
        }

        if (satBtn.isChecked()) {
            checkedDays |= sat;
        }

        if (sunBtn.isChecked()) {
            checkedDays |= sun;
        }

        return checkedDays;
    }

    /**
     * Each setChecked that changes a button fires onCheckedChanged, so a listener may hear up to
     * seven intermediate masks during one call.
     */
    public void setCheckedDays(long flags) {
        // each day is a single bit flag
        monBtn.setChecked(0L < (mon & flags));
        tueBtn.setChecked(0L < (tue & flags));
        wedBtn.setChecked(0L < (wed & flags));
        thuBtn.setChecked(0L < (thu & flags));
        friBtn.setChecked(0L < (fri & flags));
        satBtn.setChecked(0L < (sat & flags));
        sunBtn.setChecked(0L < (sun & flags));

    }

    /**
     * Ignores which button changed and reports the whole mask; nothing is reported until a
     * listener is set.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onChange(getCheckedDays());
        }
    }

    public void setOnCheckedDaysChangeListener(onCheckedDaysChangeListener listener) {
        this.listener = listener;
    }

}
