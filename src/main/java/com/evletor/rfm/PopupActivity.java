/*
 * Shows a popup viewer for a list of items: a ViewPager of pages above a horizontal thumbnail
 * RecyclerView, with header and footer bars, a scroll gauge and a countdown slideshow. onCreate
 * restores the PopupList from the launch intent or saved state, builds the playlist from the
 * list's paths in viewer mode or from PopupInstance's extension in preview mode, and connects both
 * views to it. selectPage keeps the playlist selection, footer text and thumbnail strip in step
 * with the current page, while page holders report load, unload and idle through the
 * BookmarkListener callbacks, which drive the footer background and control visibility. Playback
 * events arrive as local broadcasts and can move the pager to the item just created, and the
 * countdown runs on the shared Handler until stopped.
 */
package com.evletor.rfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.js.JsHandler;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.PlaybackMediaPlayer;
import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.adaptive.ItemSource;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.view.popup.GridAdapter;
import com.evletor.rfm.view.popup.PopupPagerAdapter;
import com.evletor.rfm.view.base.HackyViewPager;
import com.evletor.rfm.view.player.PlayControl;
import com.evletor.rfm.view.player.PlayManager;
import com.evletor.util.DeviceUtil;
import com.evletor.util.ScreenUtil;
import com.evletor.util.TimeUtil;

import java.util.Locale;

public class PopupActivity extends FragmentActivity implements PlayControl.BookmarkListener {
    /**
     * The identity hash in hex keeps log lines from separate instances of this activity apart.
     */
    private final String logTag = "PopupActivity@" + Integer.toHexString(hashCode());
    /**
     * Created with the activity, so it is bound to the main thread's looper; the countdown and the
     * home-button navigation both run through it.
     */
    private final Handler handler = new Handler();// モバイル上のタイマー
    /**
     * Handed out through getLogger and quit in onDestroy, so it must not be used after the
     * activity is destroyed.
     */
    private final JsHandler logger = new JsHandler(JsHandler.ThreadMode.WORK, "PopupActivity", null);
    private RecyclerView recycler;
    private RecyclerView.Adapter playlistAdapter;// プレイリストアダプター
    private PopupPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Set together with selectedIndex in onLoad and cleared in onUnload; null and -1 mean no page
     * holder is loaded.
     */
    private PlayControl.ControlVisibilityListener selectedHolder;// 現在ワークしているサムネイルのホルダー
    private int selectedIndex = -1;// 現在選択中ワークしているインデックス
    private boolean fullScreen;
    private ItemSource playlist;// プレイリスト
    private int position;// 現在の位置
    /**
     * Updated only in handlePopupCreated, so position == lastPosition means the page has not
     * changed since the last CREATED event.
     */
    private int lastPosition;// 直前の位置
    private long startTime;
    /**
     * Cached horizontal scroll range of the thumbnail strip; 0 means the gauge has not been
     * measured yet, and once non-zero it is never measured again.
     */
    private float scrollRangeFloat = 0;
    /**
     * 0 means the slideshow is off; onCountdownClicked sets it to 5 or 10.
     */
    private int delaySeconds;// スライドショー遅延秒数
    private int remainingSeconds;// スライドショー残り秒数
    private int countdownPage;// スライドショー遅延ページ
    private View headerLayout;// ヘッダーレイアウト
    private View footerLayout;// フッターレイアウト
    private View firstButton;// 最初へ移動ボタン
    private View lastButton;// 最後へ移動ボタン
    private TextView footerNameText;// フッターアイテム名テキスト
    private TextView footerPathText;// フッターパステキスト
    private ImageView timerIcon;// スライドショータイマーアイコン
    private TextView countdownText;// カウントダウン残り時間テキスト
    private ImageView fullScreenButton;// フルスクリーンボタン
    private ImageView orientationButton;// 画面回転ボタン
    private View gaugeLayout;// スクロールゲージレイアウト
    private View gaugeBackLayout;// スクロールゲージ背景レイアウト
    /**
     * Each tick lowers remainingSeconds; when it falls below 1 it resets and advances one page,
     * wrapping to the first. With delay 5 the text reads 4, 3, 2, 1, then the page turns and it
     * shows 5 again; with 3 pages, countdownPage 2 becomes 3, which is not below the count, so it
     * wraps to 0. The task reposts itself, so it keeps running until removeCallbacks is called.
     */
    private JsRunnable countdownTask = new JsRunnable() {
        @Override
        protected void execute() {
            if (--remainingSeconds < 1) {
                remainingSeconds = delaySeconds;
                if (pager.getAdapter().getCount() <= ++countdownPage) {
                    countdownPage = 0;
                }
                pager.setCurrentItem(countdownPage, false);
            }
            countdownText.setText(String.format(Locale.ENGLISH, "%d", remainingSeconds));
            handler.postDelayed(countdownTask, 1000);
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handlePopupEvent(intent);
        }
    };

    public Handler getHandler() {
        return handler;
    }

    public JsHandler getLogger() {
        return logger;
    }

    public ItemSource getPlaylist() {
        return playlist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and full screen are settled before setContentView, and the system UI
        // listener is registered only after the fullScreen field is decided.
        super.onCreate(savedInstanceState);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onCreate: " + savedInstanceState);
        }

        /* 画面回転 */
        initOrientation(savedInstanceState);

        /* 全画面モード */
        setupFullScreen(savedInstanceState);

        setContentView(R.layout.activity_popup);
        AnalyticsTracker.getInstance().bindAdLogo(this, findViewById(R.id.layoutActivity));
        ColorScheme.getInstance().load(this);

        /* アイテムリストを取得 */
        PopupList list;
        // A null bundle means a first launch, so the list and position come from the intent;
        // otherwise they come from the values written by onSaveInstanceState.
        if (savedInstanceState == null) {
            // The launch intent must carry extra_list, since its position is read straight away.
            list = (PopupList) getIntent().getSerializableExtra("extra_list");
            position = list.position;
        } else {
            list = (PopupList) savedInstanceState.getSerializable("extra_list");
            position = savedInstanceState.getInt("extra_position", 0);
        }
        // The returned viewList is the one used from here on; the playlist scan below writes its
        // position.
        PopupList viewList = PopupInstance.getInstance(this).setViewList(list);

        /* タイトルを設定 */
        ((TextView) findViewById(R.id.text5)).setText(viewList.title);

        /* 親フォルダーからプレイリストを生成 */
        boolean viewerMode = !getIntent().getBooleanExtra("extra_preview", false);
        // Viewer mode is the default unless extra_preview is true; the home button is shown only
        // in this mode.
        if (viewerMode) {
            playlist = new AdaptiveFileList(this, viewList.paths);
        } else {
            playlist = PopupInstance.getInstance(this).getExtension();
        }

        /* レイアウトを取得 */
        headerLayout = findViewById(R.id.layout1);
        footerLayout = findViewById(R.id.layoutPlayerFooter);
        footerNameText = (TextView) findViewById(R.id.textFooterName);
        footerPathText = (TextView) findViewById(R.id.textFooterPath);
        countdownText = (TextView) findViewById(R.id.text3);
        timerIcon = (ImageView) findViewById(R.id.image7);

        /* フルスクリーンボタン */
        fullScreenButton = (ImageView) findViewById(R.id.imageFullscreen);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
        // fullScreen has already been decided by setupFullScreen, so the icon matches the launched
        // or restored state.
        updateFullScreenIcon(fullScreen);

        /* 画面回転ボタン */
        orientationButton = (ImageView) findViewById(R.id.imageOrientation);
        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOrientationClicked();
            }
        });
        updateOrientationIcon(getResources().getConfiguration().orientation);

        /* 起動インテントで指定された画面の向きを設定 */
        if (getIntent().hasExtra("extra_orientation")) {
            // The fallback to the current orientation is never used, because this runs only when
            // the extra is present.
            ScreenUtil.setOrientation(this, getIntent().getIntExtra("extra_orientation", getResources().getConfiguration().orientation));
        }

        /* スクロールゲージ */
        gaugeBackLayout = findViewById(R.id.layoutGaugeBack);
        gaugeLayout = findViewById(R.id.layoutGauge);

        /* PlaylistAdapter */
        playlistAdapter = new GridAdapter(this, playlist);

        /* RecyclerView */
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(PopupActivity.this, LinearLayoutManager.HORIZONTAL, false));
        recycler.setAdapter(playlistAdapter);
        // Each scroll step updates the gauge; the state-change callback only calls through to
        // super.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateGauge();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        /* PagerAdapter */
        pagerAdapter = new PopupPagerAdapter(this);

        /* ViewPager */
        pager = (HackyViewPager) findViewById(R.id.pager);
        // The pager adapter also serves as the page-change listener; both are removed again in
        // onDestroy.
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setAdapter(pagerAdapter);

        /* 最初へ移動ボタン */
        firstButton = findViewById(R.id.image1);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against scrolling an empty strip; the last button targets getSlotCount()
                // - 1, so 12 slots scroll to index 11.
                if (0 < playlist.getSlotCount()) {
                    recycler.scrollToPosition(0);
                }
            }
        });

        /* 最後へ移動ボタン */
        lastButton = findViewById(R.id.image2);
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0 < playlist.getSlotCount()) {
                    recycler.scrollToPosition(playlist.getSlotCount() - 1);
                }
            }
        });

        /*
           ホームボタン

           「ホーム」とはルートであり、
           フォルダーツリーで該当ディレクトリまで移動します。

           「拡張」においては移動しありません。
        */
        final ImageView homeButton = (ImageView) findViewById(R.id.image8);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon switches to the progress drawable, and the navigation is posted so that
                // it runs after this click callback returns.
                homeButton.setImageResource(R.drawable.js_progress);
                handler.post(new JsRunnable() {
                    @Override
                    protected void execute() {
                        PopupList list = PopupInstance.getInstance(PopupActivity.this).getViewList();
                        // With SINGLE_TOP and CLEAR_TOP, an existing intro activity instance is
                        // brought forward and receives the path through onNewIntent instead of
                        // being recreated; this popup then finishes.
                        startActivity(new Intent(PopupActivity.this.getApplicationContext(), ActivityRegistry.getIntroActivity())
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("extra_path", list.path));
                        PopupActivity.this.finish();
                    }
                });
            }
        });
        homeButton.setVisibility(viewerMode ? View.VISIBLE : View.INVISIBLE);

        /* 初期位置を設定 */
        if (0 < playlist.getLength()) {
            playlist.select(position, true);
            updateFooter(playlist.getItem(position));
            pager.setCurrentItem(position);
        }

        /* カウントダウンボタン */
        boolean showCountdown = 1 < playlist.getLength();
        View layout6 = findViewById(R.id.layout6);
        layout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCountdownClicked();
            }
        });
        layout6.setVisibility(showCountdown ? View.VISIBLE : View.INVISIBLE);

        /* 再生中のアイテムを取得 */
        PlayManager manager = PopupInstance.getInstance(this).getPlayer();
        // loadedItem stays null when the player has nothing loaded.
        Item loadedItem = (manager.isCurrentLoaded()) ? manager.getCurrentItem() : null;

        /* プレイリストをスキャン */
        long time = 0;
        // Durations are summed for the total shown below. If several items match the loaded one,
        // the last match sets the list position.
        for (int i = 0; i < playlist.getLength(); i++) {
            Item item = playlist.getItem(i);
            time += item.getDuration();
            if (item.matches(loadedItem)) {
                viewList.position = i;
            }
        }

        /* プレイリストのトータル時間を表示 */
        if (0 < time) {
            ((TextView) findViewById(R.id.text4)).setText(TimeUtil.formatDuration(time));
        }

        /* ブロードキャストレシーバーを登録 */
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver,
                new IntentFilter("com.evletor.rfm.free.POPUP_EVENT"));

        // Runs after all setup, so when the check returns true and the activity finishes,
        // onDestroy still finds the recycler, pager and receiver initialised.
        if (AnalyticsTracker.getInstance().checkInstallValid()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onDestroy");
        }
        /* ブロードキャストレシーバを解除 */
        recycler.clearOnScrollListeners();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);

        PopupInstance.getInstance(this).clearShown();
        pagerAdapter.clearPages();
        pager.clearOnPageChangeListeners();

        logger.quit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onNewIntent: " + intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onStart");
        }
        AnalyticsTracker.getInstance().setSectionVisible(AnalyticsTracker.Section.popup, true);
        // The visible start time is kept for the ignoreTiming call in onStop.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onStop");
        }
        /* 再生のストップ */
        PopupInstance instance = PopupInstance.getInstance(this);
        PlayManager manager = instance.getPlayer();
        if (manager.isCurrentLoaded()) {
            PopupList list = manager.getCurrentItem().owner;
            if (instance.getViewList().matchesTag(list)) {
                if (!list.background || !manager.isPlaying()) {
                    manager.dispatchCommand(PlaybackMediaPlayer.PlayerCommand.STOP);
                }
            }
        }

        /* カウントダウン停止 */
        cancelCountdown();

        /* Analytics */
        AnalyticsTracker.getInstance().setSectionVisible(AnalyticsTracker.Section.popup, false);
        AnalyticsTracker.getInstance().ignoreTiming("popup", startTime);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onSaveInstanceState: " + outState);
        }
        /* フルスクリーン */
        outState.putBoolean("extra_full_screen", fullScreen);

        /* リストデータ */
        PopupList list = PopupInstance.getInstance(this).getViewList();
        outState.putSerializable("extra_list", list);
        outState.putInt("extra_position", position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onConfigurationChanged: " + newConfig);
        }
        // Records the new orientation through ScreenUtil and refreshes the rotation icon.
        ScreenUtil.setOrientationExtra(this, newConfig.orientation);
        updateOrientationIcon(newConfig.orientation);
    }

    @Override
    public void onLoad(PlayControl.ControlVisibilityListener holder, int position) {
        // The footer becomes transparent when the loaded page is the current one, and the holder's
        // controls are shown only while the header is visible, so they follow the header state.
        selectedHolder = holder;
        selectedIndex = position;
        updateFooterBackground();
        if (headerLayout.getVisibility() == View.VISIBLE) {
            holder.onShow();
        }
    }

    @Override
    public void onUnload(PlayControl.ControlVisibilityListener holder, int position) {
        // Clearing to null and -1 makes updateFooterBackground fall back to the gradient, since -1
        // never equals a page position.
        selectedHolder = null;
        selectedIndex = -1;
        updateFooterBackground();
        holder.onHide();
    }

    @Override
    public void onIdle(PlayControl.ControlVisibilityListener holder, int position) {
        // Only the current page's idle report counts; it hides that holder's controls along with
        // the header and footer.
        if (this.position == position) {
            holder.onHide();
            if (headerLayout.getVisibility() == View.VISIBLE) {
                headerLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
            }
        }
    }

    public void onIconSelected(int position) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onIconSelected: " + position);
        }
        // Jumps without animation, then restarts the countdown, which takes its start page from
        // position and does nothing while the slideshow is off.
        pager.setCurrentItem(position, false);
        startCountdownTimer();
    }

    public void selectPage(int position) {
        // The old selection is cleared before the new one is set and position is updated, so only
        // one item stays selected.
        playlist.deselect(this.position);
        playlist.select(position, false);
        this.position = position;
        updateFooter(playlist.getItem(position));
        // The footer background depends on a loaded holder, so it is refreshed only when one
        // exists.
        if (-1 < selectedIndex) {
            updateFooterBackground();
        }
        // Redraws the thumbnails to show the new selection, then scrolls the strip to it.
        playlistAdapter.notifyDataSetChanged();
        recycler.scrollToPosition(position);
    }

    public void onActionSelected(int action) {
        // Action 0 starts the countdown and 1 pauses it; other values are ignored. Pausing keeps
        // delaySeconds, unlike cancelCountdown, so a later start resumes with a full delay.
        switch (action) {
            case 0:
                /* カウントダウンタイマー開始 */
                startCountdownTimer();
                break;

            case 1:
                /* カウントダウンタイマー一時停止 */
                stopCountdownTimer();
                break;
        }
    }

    public void onPageClicked(int position) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "onPageClicked: " + position);
        }
        // Header and footer always toggle together, and the loaded holder's controls follow them.
        if (headerLayout.getVisibility() == View.VISIBLE) {
            headerLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            if (selectedHolder != null) {
                selectedHolder.onHide();
            }
        } else {
            headerLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
            if (selectedHolder != null) {
                selectedHolder.onShow();
            }
        }
    }

    private void updateFooterBackground() {
        // Transparent only when the loaded page is the current page; otherwise the bottom gradient
        // is used.
        if (selectedIndex == position) {
            footerLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            footerLayout.setBackgroundResource(R.drawable.xml_gradient_bottom);
        }
    }

    private void updateGauge() {
        // Measured only once. A range of 0 returns early and leaves the cache at 0, so measuring
        // is retried on the next scroll and the division below never uses 0.
        if (scrollRangeFloat == 0) {
            scrollRangeFloat = recycler.computeHorizontalScrollRange();
            if (scrollRangeFloat < 1) {
                return;
            }
            final float offsetFloat = recycler.computeHorizontalScrollExtent();
            // The gauge's share of the bar is extent / range: an extent of 1000 over a range of
            // 4000 gives 0.25. With a range of 600000 the rate is about 0.0017 and the width about
            // 1.7, below 2, so the rate becomes 2 / 1000 = 0.002.
            float rate = offsetFloat / scrollRangeFloat;
            final float width = rate * offsetFloat;
            if (width < 2) {
                // 見えなくなる場合
                rate = 2 / offsetFloat;
            }
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(logTag, "where: range=" + scrollRangeFloat + " extent=" + offsetFloat + " ratio=" + rate + " width=" + width);
            }
            gaugeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, rate));
            // The first and last buttons appear only when the content is wider than the visible
            // strip.
            if (rate < 1f) {
                firstButton.setVisibility(View.VISIBLE);
                lastButton.setVisibility(View.VISIBLE);
            } else {
                firstButton.setVisibility(View.INVISIBLE);
                lastButton.setVisibility(View.INVISIBLE);
            }
        }
        // Weight is offset / range, so an offset of 1000 in a range of 4000 gives 0.25.
        gaugeBackLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, recycler.computeHorizontalScrollOffset() / scrollRangeFloat));
    }

    private void onCountdownClicked() {
        // Each click moves off → 5 → 10 → off; the default covers 0 and any other value.
        switch (delaySeconds) {
            case 5:
                setCountdownDelay(10);
                break;

            case 10:
                cancelCountdown();
                break;

            default:
                setCountdownDelay(5);
                break;
        }
    }

    private void setCountdownDelay(int seconds) {
        delaySeconds = seconds;
        // Hides the timer icon so the countdown text takes its place.
        timerIcon.setVisibility(View.INVISIBLE);
        startCountdownTimer();
    }

    private void cancelCountdown() {
        timerIcon.setVisibility(View.VISIBLE);
        countdownText.setText("");
        // Must run before delaySeconds is zeroed, because stopCountdownTimer does nothing once it
        // is 0.
        stopCountdownTimer();
        delaySeconds = 0;
    }

    private void startCountdownTimer() {
        // Does nothing while the slideshow is off. Counting restarts from the current page.
        if (0 < delaySeconds) {
            remainingSeconds = delaySeconds;// 残り秒数
            countdownPage = position;// 開始ページ
            countdownText.setText(String.format(Locale.ENGLISH, "%d", remainingSeconds));// カウント表示
            // Removing pending callbacks first keeps a single self-reposting chain; two chains
            // would tick twice per second.
            handler.removeCallbacks(countdownTask);
            handler.postDelayed(countdownTask, 1000);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// スライドショーでは画面ロックしない
        }
    }

    private void stopCountdownTimer() {
        // Does nothing when delaySeconds is 0, so the keep-screen-on flag is cleared only while a
        // delay is set.
        if (0 < delaySeconds) {
            handler.removeCallbacks(countdownTask);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 画面ロック解除
        }
    }

    private void updateFooter(Item item) {
        // 再生情報を設定
        if (item != null) {
            footerNameText.setText(item.getDisplayName());
            footerPathText.setText(item.iconPath);
        }
    }

    private void handlePopupEvent(Intent intent) {
        // Only POPUP_EVENT broadcasts with the "this" extra set are handled. CREATED may move the
        // page and then refreshes the thumbnails, STOPPED and ERROR only refresh them, and other
        // states are ignored.
        switch (intent.getAction()) {
            case "com.evletor.rfm.free.POPUP_EVENT": {
                if (intent.getBooleanExtra("this", false)) {
                    PlaybackMediaPlayer.PlayerState state = PlaybackMediaPlayer.PlayerState.fromIntent(intent);
                    switch (state) {
                        case CREATED: {
                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.verbose(logTag, "takeEvent: " + state);
                            }
                            handlePopupCreated(intent);
                            playlistAdapter.notifyDataSetChanged();
                            break;
                        }
                        case STOPPED:
                        case ERROR: {
                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.verbose(logTag, "takeEvent: " + state);
                            }
                            playlistAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    private void handlePopupCreated(Intent intent) {
        // The jump happens only when the page is unchanged since the previous event, no slideshow
        // is running and the pager is idle. For example, with position 3 and lastPosition 3, an
        // event for position 5 whose item has the event's uri selects page 5.
        if (position == lastPosition) {// 手動で選択された
            if (delaySeconds == 0) {// 自動スライドではない
                if (pagerAdapter.getScrollState() == ViewPager.SCROLL_STATE_IDLE) {// ビューページャーがスクロールしていない
                    // 別の位置で同じURIのアイテムが作成された場合にその位置へ移動する
                    int newPosition = intent.getIntExtra("position", -1);
                    if (position != newPosition) {
                        Item newItem = playlist.getItem(newPosition);
                        if (newItem.uri.equals(intent.getParcelableExtra("uri"))) {
                            onIconSelected(newPosition);
                        }
                    }
                }
            }
        }
        // Updated after every CREATED event whether or not a jump happened.
        lastPosition = position;
    }

    private void setupFullScreen(Bundle savedInstanceState) {
        // フルスクリーンの初期化
        if (savedInstanceState == null) {// 初期起動
            // 起動インテントに渡された情報からフルスクリーンか判断
            fullScreen = getIntent().getBooleanExtra("extra_full_screen", false);
        } else {
            // 設定変更された場合
            fullScreen = savedInstanceState.getBoolean("extra_full_screen", false);
        }

        // リスナーを設定 (フルスクリーンはリスナー登録されるよりも先にフルスクリーン判定を済ませておく)
        if (DeviceUtil.isKitKatOrLater()) {
            // The listener exists only on KitKat and later; on older versions toggleFullScreen
            // updates the icon itself.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int flags) {
                    if (DeviceUtil.isKitKatOrLater()) {
                        // When the flag disagrees with the field, the field's value is used, so
                        // the icon follows fullScreen.
                        boolean temp = (0 != (flags & View.SYSTEM_UI_FLAG_FULLSCREEN));
                        if (temp != fullScreen) {
                            temp = fullScreen;
                        }
                        updateFullScreenIcon(temp);
                    }
                }
            });
        }

        // フルスクリーンを設定
        ScreenUtil.setFullscreen(this, fullScreen);
    }

    private void toggleFullScreen() {
        fullScreen = !fullScreen;
        ScreenUtil.setFullscreen(this, fullScreen);
        // On KitKat and later the icon is updated by the system UI listener instead.
        if (!DeviceUtil.isKitKatOrLater()) {
            updateFullScreenIcon(fullScreen);
        }
    }

    private void updateFullScreenIcon(boolean fullScreen) {
        if (fullScreen) {
            fullScreenButton.setImageResource(R.drawable.ic_button_fullscreen_exit);
        } else {
            fullScreenButton.setImageResource(R.drawable.ic_button_fullscreen);
        }
    }

    private void initOrientation(Bundle savedInstanceState) {
        // Only on a first launch, so a recreated activity keeps its current orientation.
        if (savedInstanceState == null) {
            ScreenUtil.initOrientation(this);
        }
    }

    private void onOrientationClicked() {
        ScreenUtil.toggleOrientation(this);
    }

    private void updateOrientationIcon(int orientationMode) {
        switch (orientationMode) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientationButton.setImageResource(R.drawable.ic_button_screen_rotation);// 縦に戻す
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                orientationButton.setImageResource(R.drawable.ic_button_screen_rotation);// 横にする
                break;
        }
    }
}
