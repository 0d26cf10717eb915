/*
 * Keeps per-name usage milestones in the uta_db table and reports them through an EventReporter.
 * Each public operation looks up the row by name through a lazily created DBAdapter, changes its
 * Stats, and writes it back with insertRecord for a new row or updateRecord for an existing one.
 * startSession stamps a start time. stopSession turns the elapsed seconds into totalTime and
 * advances three milestone ladders: use count, total seconds and days since install. A goal of 0
 * switches its ladder off.
 */
package com.evletor.database;

import android.content.Context;
import android.database.Cursor;

import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;

import java.util.ArrayList;
import java.util.List;

/** Tracks usage counts and session times in the database.
 */
public class UsageTracker {
    /**
     * Created when the class initializes, so the constructor reads AppInfo's package info on the
     * first use of UsageTracker.
     */
    private static UsageTracker instance = new UsageTracker();
    private DBAdapter adapter;
    private long installTime;

    /** Gets the singleton instance.
     */
    public static synchronized UsageTracker getInstance() {
        return instance;
    }

    /** Gets the shared database adapter instance.
     */
    private DBAdapter getAdapter(Context context) {
        // The first caller's application context is kept; later context arguments are not used for
        // the adapter.
        if (adapter == null) {
            adapter = new DBAdapter(
                    context.getApplicationContext(), new UsageRecord());
        }
        return adapter;
    }

    private UsageTracker() {
        installTime = AppInfo.getPackageInfo().firstInstallTime;
    }

    public List<UsageRecord> getAllUsages(Context context) {
        List<UsageRecord> items = new ArrayList<>();
        Cursor cursor = getAdapter(context).queryAll();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        UsageRecord item = new UsageRecord(cursor);
                        items.add(item);
                    }
                    while (cursor.moveToNext());
                }
            }
            finally {
                cursor.close();
            }
        }
        return items;
    }

    public UsageRecord getUsage(Context context, String name) {
        // The name is used as a LIKE pattern, and the first matching row is returned.
        Cursor cursor = getAdapter(context).queryByColumnLike(
                UsageRecord.UsageColumn.name.name(), name);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new UsageRecord(cursor);
                }
            }
            finally {
                cursor.close();
            }
        }
        return null;
    }

    public void incrementCount(Context context, String name, EventReporter reporter) {
        UsageRecord item = getUsage(context, name);
        if (item == null) {
            item = new UsageRecord();
            item.usage.name = name;
            // A new row starts at count 1 with its time and day goals at 0, so those ladders are
            // off for rows first created here; no milestone is reported on insert.
            item.usage.count++;
            getAdapter(context).insertRecord(item);
        }
        else {
            item.usage.count++;
            getAdapter(context).updateRecord(item);

            if (reporter != null) {
                // Each milestone fires once, when the count equals it exactly; reporter may be
                // null here.
                if (item.usage.count == 10) {
                    reporter.report("count_10", name, daysSinceInstall());
                } else if (item.usage.count == 20) {
                    reporter.report("count_20", name, daysSinceInstall());
                } else if (item.usage.count == 50) {
                    reporter.report("count_50", name, daysSinceInstall());
                } else if (item.usage.count == 100) {
                    reporter.report("count_100", name, daysSinceInstall());
                }
            }
        }
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose("JSUsages",
                    "setCount " + name + " " + item);
        }
    }

    public void startSession(Context context, String name) {
        // Ten days in milliseconds
        long tenDays = 86400000 * 10L;
        UsageRecord item = getUsage(context, name);
        if (item == null) {
            item = new UsageRecord();
            item.usage.name = name;
            // Time goals are in seconds, compared with totalTime: 3600 is one hour, the first step
            // of the 1, 2, 3, 4 hour ladder.
            item.usage.nextTimeGoal = 3600L;
            // Day goals are wall-clock milliseconds; the first falls ten days after install,
            // installTime + 864,000,000.
            item.usage.nextDayGoal = installTime + tenDays;
            item.usage.sessionStart = System.currentTimeMillis();
            getAdapter(context).insertRecord(item);
        }
        else {
            // A time goal equal to 864000 is reset to the one-hour first step; nextDayGoal is left
            // unchanged for existing rows.
            if (item.usage.nextTimeGoal == 864000L) {
                item.usage.nextTimeGoal = 3600L;
            }
            item.usage.sessionStart = System.currentTimeMillis();
            getAdapter(context).updateRecord(item);
        }
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose("JSUsages",
                    "startSession " + name + " " + item);
        }
    }

    public void stopSession(Context context, String name, EventReporter reporter) {
        // Ten days in milliseconds
        long tenDays = 86400000 * 10L;
        UsageRecord item = getUsage(context, name);
        if (item != null) {
            // A stop also counts as one use, in the same counter that incrementCount raises.
            item.usage.count++;
            item.usage.totalTime += elapsedSeconds(item.usage.sessionStart);
            // Cleared so a second stop without a new start adds 0 seconds.
            item.usage.sessionStart = 0L;

            if (item.usage.count == 10) {
                // The reporter is called here without a null check, so it must be non-null
                // whenever a milestone is reached.
                reporter.report("count_10", name, item.usage.totalTime);
            }
            else if (item.usage.count == 20) {
                reporter.report("count_20", name, item.usage.totalTime);
            }
            else if (item.usage.count == 50) {
                reporter.report("count_50", name, item.usage.totalTime);
            }
            else if (item.usage.count == 100) {
                reporter.report("count_100", name, item.usage.totalTime);
            }

            // Only one step advances per stop. For example, totalTime 4200 with goal 3600 reports
            // time_1 and sets 7200, and a later stop past 7200 is needed for time_2.
            if (0 < item.usage.nextTimeGoal && item.usage.nextTimeGoal < item.usage.totalTime) {
                if (item.usage.nextTimeGoal == 3600L) {
                    reporter.report("time_1", name, item.usage.count);
                    item.usage.nextTimeGoal = 7200L;
                }
                else if (item.usage.nextTimeGoal == 7200L) {
                    reporter.report("time_2", name, item.usage.count);
                    item.usage.nextTimeGoal = 10800L;
                }
                else if (item.usage.nextTimeGoal == 10800L) {
                    reporter.report("time_3", name, item.usage.count);
                    item.usage.nextTimeGoal = 14400L;
                }
                else if (item.usage.nextTimeGoal == 14400L) {
                    reporter.report("time_4", name, item.usage.count);
                    // 0 ends the ladder, because the check above needs a positive goal.
                    item.usage.nextTimeGoal = 0L;
                }
            }

            if (0 < item.usage.nextDayGoal && item.usage.nextDayGoal < System.currentTimeMillis()) {
                // Goals are matched by exact value, so the ladder goes 10, 20, 50 and 100 days
                // after install; a positive value off this ladder is never advanced.
                if (item.usage.nextDayGoal == installTime + tenDays) {
                    reporter.report("days_10", name, item.usage.count);
                    item.usage.nextDayGoal = installTime + (tenDays * 2);
                }
                else if (item.usage.nextDayGoal == installTime + (tenDays * 2)) {
                    reporter.report("days_20", name, item.usage.count);
                    item.usage.nextDayGoal = installTime + (tenDays * 5);
                }
                else if (item.usage.nextDayGoal == installTime + (tenDays * 5)) {
                    reporter.report("days_50", name, item.usage.count);
                    item.usage.nextDayGoal = installTime + (tenDays * 10);
                }
                else if (item.usage.nextDayGoal == installTime + (tenDays * 10)) {
                    reporter.report("days_100", name, item.usage.count);
                    item.usage.nextDayGoal = 0L;
                }
            }

            // One update writes the count, total time, cleared session start and any advanced
            // goals together.
            getAdapter(context).updateRecord(item);
        }
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose("JSUsages",
                    "stopSession " + name + " " + item);
        }
    }

    private long elapsedSeconds(long sessionStart) {
        long currentTime = System.currentTimeMillis();
        // Returns 0 for a session never started (0) or a start in the future; for example, a start
        // of 1,000,000 and a current time of 1,065,500 give 65 seconds, truncated.
        if (0 < sessionStart && sessionStart < currentTime) {
            return (currentTime - sessionStart) / 1000;
        }
        return 0;
    }

    public long getCount(Context context, String name) {
        UsageRecord item = getUsage(context, name);
        // -1 distinguishes a missing row from a row with count 0.
        return item == null ? -1L : item.usage.count;
    }

    public long daysSinceInstall() {
        // Whole days, truncated: 36 hours after install gives 1.
        return (System.currentTimeMillis() - installTime) / 86400000L;
    }

    /** Assigned to UsageTracker to report events.
     */
    public interface EventReporter {
        void report(String eventId, String itemName, long value);
    }

}
