package gmin.app.notepad.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.backup2.ThemeUtils;

/**
 * Hour and minute picker. Extras: "h", "m" the start time, "mg" the minute step, "svi" the id of
 * the calling button, "tt" a title. OK returns svi, h and m, as DatePickerAct returns its date.
 */
public class TimePickerDlgAct extends Activity {
    int minuteStep = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dlg_act);

        minuteStep = Math.max(1, getIntent().getIntExtra("mg", 1));
        // The minute picker lists 0, step, 2*step ... below 60, e.g. 00, 05 ... 55 for a step of 5.
        String[] minutes = new String[(59 / minuteStep) + 1];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.format("%02d", i * minuteStep);
        }

        NumberPicker hourNp = (NumberPicker) findViewById(R.id.hour_np);
        hourNp.setMinValue(0);
        hourNp.setMaxValue(23);
        hourNp.setValue(getIntent().getIntExtra("h", 0));

        NumberPicker minuteNp = (NumberPicker) findViewById(R.id.minute_np);
        minuteNp.setMinValue(0);
        minuteNp.setMaxValue(minutes.length - 1);
        minuteNp.setDisplayedValues(minutes);
        // The start minute is rounded down to the step: 17 with a step of 5 shows 15.
        minuteNp.setValue(getIntent().getIntExtra("m", 0) / minuteStep);

        String title = getIntent().getStringExtra("tt");
        if (title != null && !title.isEmpty()) {
            ((TextView) findViewById(R.id.tp_title_tv)).setText(title);
        } else {
            findViewById(R.id.tp_title_tv).setVisibility(View.GONE);
        }

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("svi", getIntent().getIntExtra("svi", -1));
                intent.putExtra("h", ((NumberPicker) findViewById(R.id.hour_np)).getValue());
                intent.putExtra("m", ((NumberPicker) findViewById(R.id.minute_np)).getValue() * minuteStep);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
