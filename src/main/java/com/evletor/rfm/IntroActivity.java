/*
 * Launch screen that runs MainController's set-up scan with a spinning indicator and a progress
 * gauge, then opens the main activity. Scan progress arrives through ScanProgressListener
 * callbacks, each of which posts its work to the handler and does nothing once the activity is
 * destroyed. The ready flag, set when the scan starts and cleared when it finishes, gates
 * updateScale and the once-a-second gauge refresh. When the scan finishes, the main activity is
 * started with the "extra_path" value from the launch intent. onStop always finishes this
 * activity, so it leaves no entry behind.
 */
package com.evletor.rfm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.ads.BannerAdManager;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.ColorScheme;

import java.util.Locale;

public class IntroActivity extends Activity {
    private final String tag = "IntroActivity@" + Integer.toHexString(hashCode());

    private final Handler handler = new Handler();

    /**
     * Turns a full circle about its own centre; onCreate makes it linear, one second per turn,
     * repeating forever.
     */
    private final RotateAnimation spinner = new RotateAnimation(
            0, 360,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Layout weight of the gauge; updateScale only ever lowers it.
     */
    private float scale = 1.0f;
    private View gaugeLayout;
    private View contentLayout;
    private TextView progressText;
    /**
     * Guards loadDocument so the scan is started once per instance, although onResume and
     * onNewIntent both call it.
     */
    private boolean loadStarted;
    private boolean ready;
    /**
     * Set in onDestroy so that callbacks already posted, or posted later, return without touching
     * views.
     */
    private boolean destroyed;
    private int currentPage;
    private int pageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        RemoteLogger.bind(this);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onCreate: " + savedInstanceState);
        }

        AnalyticsTracker.getInstance().markLaunchStart();

        spinner.setInterpolator(new LinearInterpolator());
        spinner.setDuration(1000);
        spinner.setRepeatCount(Animation.INFINITE);
        (findViewById(R.id.imageProgress)).startAnimation(spinner);

        gaugeLayout = findViewById(R.id.layoutGauge);
        contentLayout = findViewById(R.id.layout);
        progressText = (TextView) findViewById(R.id.text1);

        // finish() does not return, so when this check is true the rest of onCreate still runs.
        if (AnalyticsTracker.getInstance().checkInstallValid()) {
            finish();
        }

        if (AnalyticsTracker.getInstance().isFeatureEnabled()) {
            BannerAdManager.getInstance().attach(this, null, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onNewIntent: " + intent);
        }

        super.onNewIntent(intent);

        // Without a palette the scan is started, which does nothing if one already began;
        // otherwise the main activity is opened with the new intent.
        if (ColorScheme.getInstance().getPalette() == null) {
            loadDocument();
        } else {
            startViewer(intent);
        }
    }

    @Override
    protected void onDestroy() {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onDestroy");
        }

        super.onDestroy();
        spinner.cancel();
        destroyed = true;
        ready = false;
        // Drops every pending post, including refreshTask and queued scan callbacks; later posts
        // are caught by the destroyed flag.
        handler.removeCallbacksAndMessages(null);

        RemoteLogger.unbind(this);
    }

    @Override
    protected void onStart() {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onStart");
        }

        super.onStart();
        AnalyticsTracker.getInstance().setSectionVisible(AnalyticsTracker.Section.intro, true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onStop");
        }

        AnalyticsTracker.getInstance().setSectionVisible(AnalyticsTracker.Section.intro, false);
        // Finishing on every stop means returning to the app never shows this screen again.
        finish();
    }

    @Override
    protected void onResume() {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onResume");
        }

        super.onResume();

        loadDocument();
    }

    private void loadDocument() {
        if (!loadStarted) {
            loadStarted = true;
            // The handler is passed with the listener; each callback still posts its own work to
            // it.
            MainController.getInstance().setUp(getApplicationContext(), false, false,
                    new MediaScanner.ScanProgressListener() {
                        @Override
                        public void onStart() {
                            // Pauses the thread that calls onStart for 500 ms before the ready
                            // state is posted.
                            SystemClock.sleep(500);
                            handler.post(new JsRunnable() {
                                @Override
                                protected void execute() {
                                    if (destroyed) {
                                        return;
                                    }
                                    ready = true;
                                    // With current and total both 1, the ratio is 1.0, so a scale
                                    // of 1.0 stays the same.
                                    updateScale(1, 1);
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            handler.post(new JsRunnable() {
                                @Override
                                protected void execute() {
                                    if (destroyed) {
                                        return;
                                    }
                                    ready = false;
                                    contentLayout.setVisibility(View.INVISIBLE);
                                    // Uses the intent this activity was launched with, so its
                                    // "extra_path" value reaches the main activity.
                                    startViewer(getIntent());
                                }
                            });
                        }

                        @Override
                        public void onCount(final int count) {
                            handler.post(new JsRunnable() {
                                @Override
                                protected void execute() {
                                    if (destroyed) {
                                        return;
                                    }
                                    // The first count shows the content, draws the gauge at once
                                    // and starts the refresh loop, which runs only if the start
                                    // callback has already set ready.
                                    contentLayout.setVisibility(View.VISIBLE);
                                    pageCount = count;
                                    updateScale(count, count);
                                    updateGauge();
                                    scheduleRefresh();
                                }
                            });
                        }

                        @Override
                        public void onFileScanned(final int current, final int total,
                                                  final String path, final Uri item) {
                            handler.post(new JsRunnable() {
                                @Override
                                protected void execute() {
                                    if (destroyed) {
                                        return;
                                    }
                                    // Kept for the gauge text, which the refresh loop redraws
                                    // within a second.
                                    currentPage = current;
                                    updateScale(current, total);
                                }
                            });
                        }
                    }, handler);
        }
    }

    private void startViewer(Intent intent) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "startActivity");
        }
        // With SINGLE_TOP and CLEAR_TOP, an existing main activity in the task has the activities
        // above it cleared and receives this intent through onNewIntent instead of a new instance.
        startActivity(new Intent(this, ActivityRegistry.getMainActivity())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("extra_path",
                        intent.getStringExtra("extra_path")));
    }

    /**
     * scale becomes min(scale, total/current) only while ready. Example: 4 of 10 gives 2.5, not
     * below 1.0, so scale stays; 12 of 10 gives 0.833, which is kept. current 0 gives positive
     * infinity and changes nothing.
     */
    private void updateScale(int current, int total) {
        if (ready && 0.0f < scale) {
            float c = (float) total / current;
            if (c < scale) {
                scale = c;
            }
        }
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "rate=" + scale + " " + ready + " " + current + " " + total);
        }
    }

    private void updateGauge() {
        gaugeLayout.setLayoutParams(
                new LinearLayout.LayoutParams(0, -1, scale));
        // Example: page 4 of 10 shows "...4/10"; nothing is shown until a positive count arrives.
        if (0 < pageCount) {
            progressText.setText(String.format(Locale.ENGLISH, "...%d/%d",
                    currentPage, pageCount));
        }
    }

    private void scheduleRefresh() {
        // Removing first keeps at most one refresh pending; the loop stops once onFinish clears
        // ready.
        handler.removeCallbacks(refreshTask);
        if (ready) {
            handler.postDelayed(refreshTask, 1000);
        }
    }

    /**
     * Redraws the gauge and reschedules itself, giving one refresh per second while ready.
     */
    private final JsRunnable refreshTask = new JsRunnable() {
        @Override
        protected void execute() {
            updateGauge();
            scheduleRefresh();
        }
    };
}
