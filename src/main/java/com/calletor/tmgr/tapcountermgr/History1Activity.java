/*
 * Groups a counter's history records into clock hours and lists each hour's plus, minus and net
 * totals. onResume reads the records newest first from the counter's own table and walks them
 * once. It keeps hourStarts and rows in step, so a row's position indexes its hour. Tapping a row
 * splits that hour start into a midnight day and an hour index and passes both to
 * History0Activity.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * History analysis: one row per hour that has records for the counter "id", newest first, with
 * its date, hour and "+p -m = n". A row opens History0Activity in Day mode for that day and hour.
 */
public class History1Activity extends AppCompatActivity {

    /**
     * Counter id from the intent; it also names the record table tc_tbl_<id>.
     */
    String counterId = "";
    ListView listView;
    /** Start of each listed hour, in list order. */
    ArrayList<Long> hourStarts = new ArrayList<Long>();
    ArrayList<String> rows = new ArrayList<String>();
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_1);
        setTitle(R.string.history_analysis_title);

        // Requires the launching intent to carry extras with an "id" string.
        counterId = getIntent().getExtras().getString("id");

        listView = (ListView) findViewById(R.id.lv_history_hours);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GregorianCalendar day = new GregorianCalendar();
                // hourStarts.get(position) matches the tapped row because both lists are filled
                // together.
                day.setTimeInMillis(hourStarts.get(position));
                int hour = day.get(GregorianCalendar.HOUR_OF_DAY);
                // Minutes and smaller fields are already zero, so this gives that day's midnight.
                // For example, a start at 14:00 sends Hour_Index 14 and the day at 00:00.
                day.set(GregorianCalendar.HOUR_OF_DAY, 0);

                Intent intent = new Intent();
                intent.setClass(History1Activity.this, History0Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", counterId);
                bundle.putBoolean("Has_DayAndHours", true);
                bundle.putLong("Day_Millis", day.getTimeInMillis());
                bundle.putInt("Hour_Index", hour);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every return, so deletions made in History0Activity show here.
        RecordDbHelper tableHelper = new RecordDbHelper(this, "tc_tbl_" + counterId);
        ArrayList<HistoryRecord> records = tableHelper.loadRecords("time DESC");
        // Closed once loaded; the list holds the records.
        tableHelper.close();

        hourStarts.clear();
        rows.clear();
        // Newest first, so the records of one hour lie next to each other.
        int i = 0;
        while (i < records.size()) {
            // Starts a group at the newest unread record, cut back to the whole hour.
            GregorianCalendar hourStart = new GregorianCalendar();
            hourStart.setTimeInMillis(records.get(i).getTime());
            hourStart.set(GregorianCalendar.MINUTE, 0);
            hourStart.set(GregorianCalendar.SECOND, 0);
            hourStart.set(GregorianCalendar.MILLISECOND, 0);
            long start = hourStart.getTimeInMillis();

            // As in History0Activity, zero and negative values go to the minus side.
            int plus = 0;
            int minus = 0;
            // Takes records until one falls before this hour. For example, 14:50, 14:05 and 13:30
            // give a 14:00 group of two, and 13:30 opens the next group.
            while (i < records.size() && records.get(i).getTime() >= start) {
                int value = records.get(i).getValue();
                if (value > 0) {
                    plus += value;
                } else {
                    minus += value;
                }
                i++;
            }

            hourStarts.add(start);
            // minus is negated for display; for example, values 3, 2, -1 and 0 give "+5 -1 = 4".
            rows.add(DateFormat.format("yyyy/MM/dd(E)  HH:00", start) + "    +" + plus + " -" + (-minus)
                    + " = " + (plus + minus));
        }
        // An empty table leaves both lists empty and the view blank.
        adapter.notifyDataSetChanged();
    }
}
