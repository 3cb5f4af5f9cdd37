/*
 * Month-grid date picker started for a result: it reads a selection index (svi) and an optional
 * year, month and day from its intent, shows the month holding that date, and returns the tapped
 * date or today's. buildMonthGrid rebuilds the whole table from the calendar field on every
 * onStart and every month shift. It uses countWeeks and addBlankRow to pad short months to a
 * six-week height, and isDayEnabled to choose enabled or disabled backgrounds. Results go back as
 * svi, y, m and d plus the starting selection as fy, fm and fd, and the screen then closes.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.backup2.DateFormats;
import app.backup2.IndexedButton;
import app.backup2.ThemeUtils;

public class DatePickerAct extends Activity {
    /**
     * Used wherever an Activity is needed inside listeners and theme calls.
     */
    Activity host = this;

    /**
     * Only its year and month drive the grid; onCreate sets it from the incoming date and
     * shiftMonth moves it.
     */
    Calendar calendar = Calendar.getInstance(); // extract Month + Year to variables, and work with main calendar focused here by current month
    String enabledDays; // weekday numbers as Calendar.DAY_OF_WEEK - 1, Sunday as 7
    /**
     * Filled from the y, m and d extras in onCreate; the month is zero-based because it is
     * compared with Calendar.MONTH. When onCreate returns early, selectedDay is -1 and the other
     * two are 0.
     */
    int selectedDay, selectedMonth, selectedYear;

    /**
     * Static, so the theme colours assigned in onCreate are shared by every instance; the literals
     * hold only until the first onCreate replaces them.
     */
    static int weekdayTextColor = 0xFFFFFFFF;
    static int sundayTextColor = 0xFFFF5555;

    public DatePickerAct() {
        // Every weekday, 1 for Monday through 7 for Sunday, so isDayEnabled accepts all days
        // unless this string changes.
        enabledDays = "1,2,3,4,5,6,7";
        selectedDay = -1;
    }

    // number of week rows the current month spans
    private int countWeeks() {
        // Counts rows the same way buildMonthGrid lays them out: start at the Sunday on or before
        // the 1st, add a row every seven cells, stop after the month's last day. Example: a 31-day
        // month starting on Saturday begins six cells before the 1st, ends at cell 36, and adds
        // rows at cells 7, 14, 21, 28 and 35, giving 6; a 28-day February starting on Sunday gives
        // 4.
        int weeksCount = 1;
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        mCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 1);
        //
        int startDayOfWeek;
        startDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        boolean endMonth;
        //
        while (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            mCalendar.add(Calendar.DATE, -1);
        }
        // endMonth starts true so the change from the previous month into the 1st does not stop
        // the loop; it turns false at the first cell whose weekday matches the 1st's, which within
        // the first seven cells is the 1st itself.
        endMonth = true;
        // 52 cells exceed any month's need (at most 6 leading cells plus 31 days), so the break
        // always ends the loop.
        for (int i = 0; i < 52; i++) {
            if (mCalendar.get(Calendar.DAY_OF_WEEK) == startDayOfWeek) {
                endMonth = false;
            }
            //
            if (((i % 7) == 0) && (i>0)) {
                weeksCount++;
            }
            //
            int monthBuff;
            monthBuff = mCalendar.get(Calendar.MONTH);
            mCalendar.add(Calendar.DATE, 1);
            // Stops once the next day falls in another month.
            if (!endMonth && (mCalendar.get(Calendar.MONTH) != monthBuff)) {
                break;
            }
        }

        return weeksCount;
    }

    private void addBlankRow(int weeksCount, TableLayout tblLayout, TableLayout.LayoutParams trLp, TableRow.LayoutParams cellParams, TableRow.LayoutParams blankCellParams, int pad) {
        // Pads short months: called above and below the day rows, a 4-week month gets two
        // full-height rows and a 5-week month two half-height rows, so 4+2 and 5+2×0.5 both add up
        // to six rows of cell height; 6-week months get none.
        if (weeksCount < 6) {
            TableRow aRow;
            aRow = new TableRow(getApplicationContext());
            aRow.setPadding(pad, pad, pad, pad);

            //
            Button dayBtn;
            // Placeholder button built with fixed values 1, 1, 1; it has no text and no click
            // listener.
            dayBtn = new IndexedButton(getApplicationContext(), 1, 1, 1);
            ThemeUtils.applyTextStyle(host, dayBtn, R.style.dataForm_labelStyle);
            //
            dayBtn.setBackgroundColor(0x112233);
            //
            dayBtn.setPadding(0, 0, 0, 0);
            if (weeksCount==4) {
                aRow.addView(dayBtn, cellParams);
            } else {
                aRow.addView(dayBtn, blankCellParams);
            }
            //
            tblLayout.addView(aRow, trLp);
        }
    }

    private boolean shiftMonth(View v) {
        // Direction comes from the view id: the left arrow goes back a month and any other view
        // goes forward.
        boolean prev = ( v.getId() == R.id.date_arr_left );

        // The shift is tried on a copy first, so the shown month never leaves the years 1970–2100;
        // going back from January 1970 gives December 1969 and nothing changes.
        Calendar calBuf = Calendar.getInstance();
        calBuf.setTimeInMillis(calendar.getTimeInMillis());
        int dt = -1; // earlier moved
        if (!prev) {
            dt = 1; // next moved
        }
        calBuf.add(Calendar.MONTH, dt);
        if ( ( calBuf.get(Calendar.YEAR) < 1970 )
                || ( calBuf.get(Calendar.YEAR) > 2100 ) ) {
            // nothing
        } else {
            calendar.add(Calendar.MONTH, dt);
            TextView tv = (TextView) findViewById(R.id.top_center_tv);
            tv.setText(DateFormats.formatMonthAbbrev(calendar) + " " + calendar.get(Calendar.YEAR));
            // The label and the grid are refreshed only when the move is accepted.
            buildMonthGrid();
        }
        // The return value is always false and both callers ignore it.
        return false;
    }

    private void buildMonthGrid() {
        int pad;
        pad = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
        // Horizontal gap on each side of a cell, 1.6 times the row padding, truncated to whole
        // pixels.
        int betweenCellSpace = (int) (pad * 1.6f);
        //
        TableLayout.LayoutParams trLp;
        trLp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        trLp.setMargins(0,0,0,0); //
        //
        TableRow.LayoutParams cellParams, blankCellParams;
        cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(betweenCellSpace,0,betweenCellSpace,0);
        cellParams.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
        cellParams.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
        //
        blankCellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        blankCellParams.setMargins(betweenCellSpace,0,betweenCellSpace,0);
        // Blank cells are half a day cell high; addBlankRow uses them for 5-week months.
        blankCellParams.height = (int) (0.5f * getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height));
        blankCellParams.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
        //
        TableLayout tblLayout = (TableLayout) findViewById(R.id.month_days_table);
        tblLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                , getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                , getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                , getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
        // Clearing the table first lets this run on every onStart and month shift without stacking
        // rows.
        tblLayout.removeAllViews();
        //
        Calendar tmpCldr;
        // Today's date, read once per rebuild, decides which cell gets the today style.
        tmpCldr = Calendar.getInstance(); // for "today"
        int currY, currM, currD;
        currY = tmpCldr.get(Calendar.YEAR);
        currM = tmpCldr.get(Calendar.MONTH);
        currD = tmpCldr.get(Calendar.DAY_OF_MONTH);
        //
        Calendar mCalendar;
        // Working calendar set to 01:00 on the 1st of the shown month; its weekday is the one the
        // day loop looks for.
        mCalendar = Calendar.getInstance(); // for "current"; start from curD
        mCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        mCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 1);
        //
        int startDayOfWeek;
        startDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        int monthBuff;
        boolean endMonth = false;
        //
        final int DAYS_IN_WEEK = 7;
        int i;
        Button dayBtn;
        TableRow aRow = new TableRow(getApplicationContext());
        // Write week header row
        mCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // The header starts from a Sunday in the week of the 1st and steps seven days, so it reads
        // Sunday to Saturday, matching the day rows, with Sunday in its own colour.
        for (i = 0; i < DAYS_IN_WEEK; i++ ) {
            TextView tv = new TextView(getApplicationContext());
            ThemeUtils.applyTextStyle(host, tv, R.style.dataForm_labelStyle);
            tv.setContentDescription("dy"+i);
            tv.setPadding(0, 0, 0, 0);
            //
            tv.setTextColor((mCalendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)?sundayTextColor:weekdayTextColor);

            tv.setGravity(Gravity.CENTER);
            //
            switch (mCalendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    tv.setText( host.getString(R.string.text_weekday_Sun) ); break;
                case Calendar.MONDAY:
                    tv.setText( host.getString(R.string.text_weekday_Mon) ); break;
                case Calendar.TUESDAY:
                    tv.setText( host.getString(R.string.text_weekday_Tue) ); break;
                case Calendar.WEDNESDAY:
                    tv.setText( host.getString(R.string.text_weekday_Wed) ); break;
                case Calendar.THURSDAY:
                    tv.setText( host.getString(R.string.text_weekday_Thu) ); break;
                case Calendar.FRIDAY:
                    tv.setText( host.getString(R.string.text_weekday_Fri) ); break;
                case Calendar.SATURDAY:
                    tv.setText( host.getString(R.string.text_weekday_Sat) ); break;
            }
            //
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
            //
            aRow.addView(tv, cellParams);
            //
        }
        tblLayout.addView(aRow, trLp);

        // The leading pad row goes between the header and the first week; the matching one is
        // added after the last week.
        int weekCount = countWeeks();
        addBlankRow(weekCount, tblLayout, trLp, cellParams, blankCellParams, pad);

        //restore current calend
        mCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        mCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.HOUR_OF_DAY, 1);

        // Back to the Sunday on or before the 1st; the cells before the 1st become blanks.
        while (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            mCalendar.add(Calendar.DATE, -1);
        }
        // Same start rule as countWeeks: endMonth is true for the leading cells, which get no text
        // and no listener, and turns false at the 1st.
        endMonth = true;
        // Write day in rows
        for (i = 0; i < 52; i++) {
            if (mCalendar.get(Calendar.DAY_OF_WEEK) == startDayOfWeek) {
                endMonth = false;
            }
            //
            if ((i % DAYS_IN_WEEK) == 0) {
                // A full row of seven is added when the next cell starts; the last, possibly
                // partial, row is added after the loop.
                if (i>0) {
                    tblLayout.addView(aRow, trLp);
                }
                aRow = new TableRow(getApplicationContext());
                aRow.setPadding(pad, pad, pad, pad);
            }
            //
            dayBtn = new IndexedButton(getApplicationContext(), mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            ThemeUtils.applyTextStyle(host, dayBtn, R.style.dataForm_labelStyle);
            dayBtn.setTextColor(Color.WHITE);
            dayBtn.setPadding(0, 0, 0, 0);
            //
            if (!endMonth) {
                dayBtn.setTextColor(Color.WHITE);
                //
                boolean isToday = (mCalendar.get(Calendar.YEAR)==currY)
                        && (mCalendar.get(Calendar.MONTH)==currM)
                        && (mCalendar.get(Calendar.DAY_OF_MONTH)==currD); // Today
                //
                boolean isSelectedDay = (mCalendar.get(Calendar.YEAR)==selectedYear)
                        && (mCalendar.get(Calendar.MONTH)==selectedMonth)
                        && (mCalendar.get(Calendar.DAY_OF_MONTH)==selectedDay); // selDay
                //
                if (isDayEnabled(mCalendar.get(Calendar.DAY_OF_WEEK))) {
                    if (isToday) {
                        dayBtn.setBackgroundResource(ThemeUtils.getAttrResourceId(host, R.attr.datePickerToday_drawable));
                        dayBtn.setTextColor(ThemeUtils.getAttrColor(host, R.attr.datePickerTDtextColor));
                        dayBtn.setTypeface(null, Typeface.BOLD);
                    } else {
                        dayBtn.setBackgroundResource( ThemeUtils.getAttrResourceId(host, R.attr.datePickerDay_drawable) );
                        dayBtn.setTextColor(ThemeUtils.getAttrColor(host, R.attr.textWhiteColor));
                    }
                } else {
                    if (isToday) {
                        dayBtn.setBackgroundResource(ThemeUtils.getAttrResourceId(host, R.attr.datePickerDisabledToday_drawable));
                        dayBtn.setTextColor(ThemeUtils.getAttrColor(host, R.attr.datePickerTDtextColor));
                        dayBtn.setTypeface(null, Typeface.BOLD);
                    } else {
                        dayBtn.setBackgroundResource( ThemeUtils.getAttrResourceId(host, R.attr.datePickerDisabledDay_drawable) );
                        dayBtn.setTextColor(ThemeUtils.getAttrColor(host, R.attr.textWhiteColor));
                    }
                }

                // The incoming selection overrides the text colour and, unless it is also today,
                // swaps the background for a marker, still in the enabled or disabled variant.
                if (isSelectedDay) {
                    dayBtn.setTextColor(ThemeUtils.getAttrColor(host,R.attr.textRedColor2));
                    dayBtn.setTypeface(null, Typeface.BOLD);
                    if (!isToday) {
                        int drbl;
                        if (isDayEnabled(mCalendar.get(Calendar.DAY_OF_WEEK))) {
                            drbl = ThemeUtils.getAttrResourceId(host, R.attr.datePickerMarker1_drawable);
                        } else {
                            drbl = ThemeUtils.getAttrResourceId(host, R.attr.datePickerDisabledMarker1_drawable);
                        }

                        dayBtn.setBackgroundResource( drbl );
                    }
                }
                //
                dayBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Echoes the svi extra as received, -1 if absent, next to the tapped date
                        // and the date the picker opened with (fy, fm, fd).
                        intent.putExtra("svi", getIntent().getIntExtra("svi",-1));
                        IndexedButton ibtn = (IndexedButton) v;
                        intent.putExtra("y", ibtn.row);
                        intent.putExtra("m", ibtn.column);
                        intent.putExtra("d", ibtn.slot);
                        intent.putExtra("fy", selectedYear);
                        intent.putExtra("fm", selectedMonth);
                        intent.putExtra("fd", selectedDay);
                        setResult(RESULT_OK, intent);
                        finishWithResult();
                    }
                });
                //
            } else {
                // Leading blank cell: only a background colour, no text and no listener.
                dayBtn.setBackgroundColor(0x112233);
            }
            //
            dayBtn.setGravity(Gravity.CENTER);
            if (!endMonth) {
                dayBtn.setText("" + mCalendar.get(Calendar.DAY_OF_MONTH));
            }
            //
            aRow.addView(dayBtn, cellParams);
            //
            monthBuff = mCalendar.get(Calendar.MONTH);
            //
            mCalendar.add(Calendar.DAY_OF_MONTH, 1);
            //

            if (!endMonth) {
                // The 1st has set endMonth false, so the loop stops right after the month's last
                // day, leaving the cell just added as the end of the row.
                if (mCalendar.get(Calendar.MONTH) != monthBuff ) {
                    endMonth = true;
                    break;
                }
            }
            //
        }

        // Adds the last row, which the loop left open.
        if (aRow!=null) {
            tblLayout.addView(aRow, trLp);
        }
        //
        addBlankRow(weekCount, tblLayout, trLp, cellParams, blankCellParams, pad);
        //
        tblLayout.refreshDrawableState();
    } // ~buildMonthGrid

    private boolean isDayEnabled(int dayOfWeek) {
        // An empty list disables every day.
        if (enabledDays.length() == 0) {
            return false;
        }
        String[] daysTmp = enabledDays.split(",");
        boolean inDayList = false;
        int listedDay = -1;
        for (String dayStr : daysTmp) {
            // Sunday is listed as 7
            if (dayOfWeek == Calendar.SUNDAY) {
                // Sunday (DAY_OF_WEEK 1) becomes 8, so 8-1=7 matches the 7 in the list, while
                // Monday, 2, matches 1; repeating the remap on later passes changes nothing
                // because 8 is no longer SUNDAY.
                dayOfWeek = 8;
            }
            // Entries must be integers; anything else makes Integer.parseInt throw
            // NumberFormatException.
            listedDay = Integer.parseInt(dayStr);
            if (listedDay == (dayOfWeek-1)) {
                inDayList = true;
                break;
            }
        }
        return inDayList;
    }

    private void finishWithResult(){
        // Closes after setResult, so the result set just before is what the caller receives.
        host.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(host);
        // The header colours are read from theme attributes here, before onStart builds the first
        // grid that uses them.
        weekdayTextColor = ThemeUtils.getAttrColor(host, R.attr.textWhiteColor);
        sundayTextColor = ThemeUtils.getAttrColor(host, R.attr.textRedColor);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_act);

        // Without a svi extra, or with svi -1, setup stops here: the month label, arrows and today
        // button stay unwired, while onStart still draws the current month and day cells still
        // return a result.
        if (!getIntent().hasExtra("svi")) {
            return;
        }
        if (getIntent().getIntExtra("svi", -1) == -1) {
            return;
        }
        Intent mIntent = getIntent();

        selectedYear = mIntent.getIntExtra("y", -1);
        selectedMonth = mIntent.getIntExtra("m", -1);
        selectedDay = mIntent.getIntExtra("d", -1);

        // The calendar moves to the incoming date only when all three extras are present; if any
        // is -1 it stays on today and no cell is marked as selected.
        if (selectedYear != -1) {
            if (selectedMonth != -1) {
                if (selectedDay != -1) {
                    // then good values by external intent
                    // hm zero all lower scale + set needed scale
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 1);
                    //
                    calendar.set(Calendar.YEAR, selectedYear);
                    // m is zero-based like Calendar.MONTH; Calendar is lenient by default, so
                    // out-of-range values roll over instead of failing.
                    calendar.set(Calendar.MONTH, selectedMonth);
                    calendar.set(Calendar.DATE, selectedDay);
                    //
                }
            }
        }

        //
        TextView tv = (TextView) findViewById(R.id.top_center_tv);
        // The label shows the abbreviated month and the year; shiftMonth refreshes it the same
        // way.
        tv.setText(DateFormats.formatMonthAbbrev(calendar) + " " + calendar.get(Calendar.YEAR));

        findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftMonth(v);
            }
        });
        findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftMonth(v);
            }
        });

        findViewById(R.id.go_today_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns today's date at once without changing the grid, together with the
                // original selection in fy, fm and fd.
                Calendar today = Calendar.getInstance();
                Intent mIntent;
                mIntent = new Intent();
                mIntent.putExtra("svi", getIntent().getIntExtra("svi", -1));
                mIntent.putExtra("y", today.get(Calendar.YEAR));
                mIntent.putExtra("m", today.get(Calendar.MONTH));
                mIntent.putExtra("d", today.get(Calendar.DAY_OF_MONTH));
                mIntent.putExtra("fy", selectedYear);
                mIntent.putExtra("fm", selectedMonth);
                mIntent.putExtra("fd", selectedDay);
                setResult(RESULT_OK, mIntent);
                finishWithResult();
            }
        });

    } //~onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The grid is built here rather than in onCreate, so it is redrawn each time the screen
        // becomes visible again.
        buildMonthGrid();
    }

}
