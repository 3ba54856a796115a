/*
 * Lets the user browse six picker tabs (history, videos, photos, songs, files and installed apps),
 * build one shared selection, and hand it off to a native or web transfer. enterPage and load run
 * a FileRepository or history query on the discovery pool, then on the UI thread store the result
 * in the tab's Page and call render, which feeds the adapters for that tab. Every selection change
 * goes through FileSelection and then updateSelection, which refreshes the bottom buttons and
 * every adapter. beginSend may first prepare folder selections on the retained PickerState worker,
 * polled every 100 ms, and then gets a SendDispatch ticket that validatePendingSend routes to a
 * web transfer, the connection screen or TransferActivity. PickerState outlives configuration
 * changes and holds the selection, dispatch and folder-preparation state. The selection is also
 * written to a token-named snapshot file for process recreation.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileIconLoader;
import com.share.anyshare.it.files.FileRepository;
import com.share.anyshare.it.files.FileSelection;
import com.share.anyshare.it.files.SendDispatch;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.files.catalog.FileAggregateCatalog;
import com.share.anyshare.it.files.history.PickerHistoryAdapter;
import com.share.anyshare.it.files.history.PickerHistoryModel;
import com.share.anyshare.it.files.permission.InstalledAppsPermission;
import com.share.anyshare.it.files.preparation.FolderSelectionPreparer;
import com.share.anyshare.it.files.search.FileSelectionSession;
import com.share.anyshare.it.files.search.PickerMediaState;
import com.share.anyshare.it.files.search.PickerNavigation;
import com.share.anyshare.it.files.search.PickerSelectionSnapshot;
import com.share.anyshare.it.files.search.PickerSelectionState;
import com.share.anyshare.it.files.search.PickerVideoBrowser;
import com.share.anyshare.it.files.search.SelectionListController;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.state.SavedStateFile;
import com.share.anyshare.it.transfer.TransferSession;
import com.share.anyshare.it.webshare.WebPickerDispatch;
import com.share.anyshare.it.webshare.WebSelectionDraft;
import com.share.anyshare.it.webshare.WebSharePreparationSession;
import com.share.anyshare.it.widget.TabGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public final class FilePickerActivity extends BaseActivity {
    /**
     * Request code for the sender-preparation screen started by openConnection; onActivityResult
     * hands its result to dispatch.connectionResult.
     */
    public static final int REQUEST_CONNECTION = 2101;
    /**
     * Intent extra that carries a tab id to SearchActivity and, forwarded from this activity's own
     * intent, to WebTransferActivity.
     */
    static final String EXTRA_TYPE = "type";
    private static final String STATE_TAB = "tab";
    private static final String STATE_HISTORY_SECTION = "historySection";
    private static final String STATE_VIDEO_SECTION = "videoSection";
    private static final String STATE_VIDEO_FOLDERS = "videoFolders";
    private static final String STATE_PHOTO_SECTION = "photoSection";
    private static final String STATE_PHOTO_ALBUMS = "photoAlbums";
    private static final String STATE_SONG_SECTION = "songSection";
    private static final String STATE_SONG_FOLDERS = "songFolders";
    private static final String STATE_DIRECTORY = "directory";
    private static final String STATE_CATEGORY = "category";
    /**
     * Saved only as a flag; after process recreation onCreate uses it to put a fresh SendDispatch
     * back into the launched-transfer stage so the returning result is recognised.
     */
    private static final String STATE_TRANSFER_LAUNCHED = "transferLaunched";
    /**
     * Marks that the selection snapshot could not be written, so the next restore skips reading
     * and only shows the unreadable-selection toast.
     */
    private static final String STATE_SELECTION_FAILED = "selectionStateFailed";
    private static final String STATE_APPS_PERMISSION_PROMPTED = "appsPermissionPrompted";
    private static final String STATE_APPS_PERMISSION_DENIED = "appsPermissionDenied";
    private static final String STATE_APPS_PERMISSION_DENIALS = "appsPermissionDenials";
    private static final String STATE_APPS_PERMISSION_REQUEST_IN_FLIGHT =
            "appsPermissionRequestInFlight";
    /**
     * Bundle key for the token naming the snapshot file; when present it replaces the legacy
     * parallel-array keys ("paths", "names" and so on).
     */
    private static final String STATE_SELECTION_FILE = "selectionStateFile";
    /**
     * Subdirectory of getFilesDir() that holds one snapshot file per token, see
     * selectionStateDirectory.
     */
    private static final String SELECTION_STATE_DIRECTORY = "picker-selection-state";
    private static final int REQUEST_TRANSFER = 2102;
    private static final int REQUEST_SEARCH = 2103;
    private static final int REQUEST_INSTALLED_APPS_PERMISSION = 2104;
    /**
     * Tab ids index pages, TAB_TITLES and TAB_ICONS; pager positions differ and are mapped through
     * PickerNavigation.tabAt and positionOf, so never use a pager position as an index into these
     * arrays directly.
     */
    private static final int HISTORY = 0;
    private static final int VIDEOS = 1;
    private static final int PHOTOS = 2;
    private static final int SONGS = 3;
    private static final int FILES = 4;
    private static final int APPS = 5;
    /**
     * Delay between folder-preparation polls; at 100 ms the dialog shows progress about ten times
     * a second without keeping a callback on the main thread.
     */
    private static final long FOLDER_PREPARATION_POLL_MS = 100L;

    /**
     * Retained across configuration changes by ViewModelProvider, so a folder preparation or
     * pending dispatch keeps running while the activity is recreated. Fields written by the worker
     * thread are volatile; the activity reads them only from pollFolderPreparation and the
     * selection lock check.
     */
    public static final class PickerState extends ViewModel {
        boolean initialized;
        Bundle selectionToRestore;
        /**
         * Bumped by every restoreSelection call; a background restore whose captured number no
         * longer matches drops its result instead of adding entries twice.
         */
        int restoreGeneration;
        /**
         * Shared session object rather than a per-instance set; onCreate clears it on a fresh
         * launch so an earlier picker's choices do not leak in.
         */
        final FileSelection selection = FileSelectionSession.get();
        final SendDispatch dispatch = new SendDispatch();
        /**
         * Single thread, so preparation tasks run one after another; shutdownNow in onCleared
         * interrupts the running one.
         */
        final ExecutorService folderWorker = Executors.newSingleThreadExecutor();
        final Handler folderMain = new Handler(Looper.getMainLooper());
        /**
         * Non-null from submission until the result is posted back on folderMain; selectionLocked
         * treats a non-null task as busy.
         */
        Future<?> folderPreparationTask;
        /**
         * Prepared output accepted by dispatch and owned here until the transfer returns,
         * validation rejects it, ownership moves to a web draft, or the ViewModel is cleared.
         */
        FolderSelectionPreparer.Prepared preparedSelection;
        volatile boolean folderPreparing;
        /**
         * Each preparation captures this number; any increment (new preparation, cancel,
         * onCleared) makes the worker's cancel check and its posted result treat the work as
         * stale.
         */
        volatile long folderPreparationGeneration;
        /**
         * Progress counters written by the worker's callback and read by
         * updateFolderPreparationDialog; total stays 0 while the worker is still scanning.
         */
        volatile int folderProgressDone;
        volatile int folderProgressTotal;
        volatile String folderProgressName = "";
        /**
         * Set on the main thread by the worker's posted result and cleared by
         * pollFolderPreparation once consumed; while non-null the selection stays locked.
         */
        volatile FolderPreparationOutcome folderOutcome;

        /**
         * Invalidates the generation before cancelling so a result already queued on folderMain
         * sees the mismatch and releases its own prepared data, then frees anything this model
         * still owns.
         */
        @Override
        protected void onCleared() {
            folderPreparationGeneration++;
            Future<?> preparation = folderPreparationTask;
            if (preparation != null) preparation.cancel(true);
            FolderSelectionPreparer.Prepared prepared = preparedSelection;
            if (prepared != null) prepared.release();
            preparedSelection = null;
            FolderPreparationOutcome outcome = folderOutcome;
            if (outcome != null && outcome.prepared != null) {
                outcome.prepared.release();
            }
            folderOutcome = null;
            // Interrupts the worker; the preparer's cancel supplier also checks
            // Thread.isInterrupted, so a running preparation stops early.
            folderWorker.shutdownNow();
            dispatch.cancel();
        }
    }

    /**
     * Indexed by tab id (HISTORY..APPS), not pager position; TAB_ICONS uses the same order.
     */
    private static final int[] TAB_TITLES = {
            R.string.sl_picker_history, R.string.sl_picker_videos, R.string.sl_picker_photos,
            R.string.sl_picker_songs, R.string.sl_picker_files, R.string.sl_picker_apps
    };
    private static final int[] TAB_ICONS = {
            R.drawable.sl_picker_tab_history, R.drawable.sl_picker_tab_video,
            R.drawable.sl_picker_tab_photo, R.drawable.sl_picker_tab_song,
            R.drawable.sl_picker_tab_files, R.drawable.sl_picker_tab_app
    };
    /**
     * Two threads shared by page loads, selection restore, send validation and snapshot pruning;
     * shut down in onDestroy, which interrupts tasks still running.
     */
    private final ExecutorService discovery = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks can drop the pending poll before another is
     * posted or when the activity stops.
     */
    private final Runnable folderPreparationPoll = new Runnable() {
        @Override public void run() { pollFolderPreparation(); }
    };
    /**
     * Filled lazily by PickerPages.instantiateItem and indexed by tab id; an entry stays null
     * until the pager first builds that tab, so every access checks for null.
     */
    private final Page[] pages = new Page[6];

    private ViewPager pager;
    private Toolbar toolbar;
    private TextView selectedButton;
    private TextView sendButton;
    private PickerState retained;
    private FileSelection selection;
    private SendDispatch dispatch;
    private SelectionListController selectedList;
    private ConnectionRuntime runtime;
    /**
     * Ticket claimed from dispatch and still being checked; non-null blocks validatePendingSend
     * from claiming a second one, and onStop hands it back through releaseValidation.
     */
    private SendDispatch.Validation validation;
    private FileRepository repository;
    private FileIconLoader icons;
    private MenuItem searchItem;
    /**
     * Restored values below are read once by createPage and then reset, so a Page built later
     * starts from defaults rather than stale state.
     */
    private int restoredHistorySection;
    private int restoredVideoSection;
    private List<String> restoredVideoFolders = Collections.emptyList();
    private int restoredPhotoSection;
    private List<String> restoredPhotoAlbums = Collections.emptyList();
    private int restoredSongSection;
    private List<String> restoredSongFolders = Collections.emptyList();
    private String restoredDirectory;
    private FileRepository.Category restoredCategory;
    /**
     * True between onStart and onStop; dialogs, polls and validation results are suppressed while
     * false.
     */
    private boolean activityStarted;
    /**
     * Chosen once from the "action_" extra; in web-share mode send results go to
     * WebTransferActivity instead of the native transfer flow.
     */
    private boolean webShare;
    /**
     * True while restoreSelection runs in the background; it locks selection and blocks validation
     * so the user cannot change a half-restored set.
     */
    private boolean restoringSelection;
    /**
     * This instance's copy of the restore number, compared in onDestroy so only a restore started
     * by this instance gets invalidated.
     */
    private int restoreGeneration;
    private List<TransferRecord> historyRecords = Collections.emptyList();
    private boolean historyFailed;
    private boolean historyReady;
    /**
     * The first visit to the Apps tab shows the rationale dialog; later visits load directly with
     * the denied notice.
     */
    private boolean installedAppsPermissionPromptShown;
    private boolean installedAppsPermissionDenied;
    private boolean installedAppsPermissionGranted;
    private boolean installedAppsPermissionRequestInFlight;
    /**
     * Consecutive denials; reset to 0 on grant. recoverInstalledAppsThroughSettings uses it to
     * switch the retry action from the dialog to the system settings screen.
     */
    private int installedAppsPermissionDenialCount;
    /**
     * Names this picker's snapshot file and is kept across recreation so the file written in
     * onSaveInstanceState can be found again.
     */
    private String selectionStateToken;
    private AlertDialog installedAppsPermissionDialog;
    private AlertDialog folderPreparationDialog;
    private ProgressBar folderPreparationProgress;
    private TextView folderPreparationDetail;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Token saved by the previous instance, or null on a fresh launch or when only legacy keys
        // were saved.
        String restoredSelection = state == null ? null : state.getString(STATE_SELECTION_FILE);
        // Reuses a well-formed saved token so the same file is read and later overwritten;
        // anything else gets a new token.
        selectionStateToken = SavedStateFile.isValidToken(restoredSelection)
                ? restoredSelection : SavedStateFile.newToken();
        // Paired with SavedStateFile.release in onDestroy for the same directory and token.
        SavedStateFile.retain(selectionStateDirectory(), selectionStateToken);
        retained = new ViewModelProvider(this).get(PickerState.class);
        // True for a fresh ViewModel, which means a new launch or a recreated process; false after
        // a configuration change, where the retained state is still live.
        boolean firstCreation = !retained.initialized;
        // Only a brand-new launch clears the shared selection and prunes old snapshots; the prune
        // constant 7*24*60*60*1000 is 604,800,000 ms and runs on the discovery pool to keep file
        // I/O off the main thread.
        if (firstCreation && state == null) {
            FileSelectionSession.clear();
            // Prune saved selection snapshots older than one week.
            discovery.execute(() -> SavedStateFile.pruneOlderThan(
                    selectionStateDirectory(), 7L * 24L * 60L * 60L * 1000L));
        }
        // Activity fields point at the retained objects so every instance works on the same
        // selection and dispatch.
        selection = retained.selection;
        dispatch = retained.dispatch;
        webShare = WebPickerDispatch.isWebShare(getIntent().getStringExtra("action_"));
        retained.initialized = true;
        // Only a recreated process (fresh ViewModel plus saved state) outside web-share mode needs
        // the launched stage restored; on a configuration change the retained dispatch already has
        // it.
        if (firstCreation && state != null && !webShare
                && state.getBoolean(STATE_TRANSFER_LAUNCHED, false)) {
            // A transfer was launched before the process was recreated.
            dispatch.restoreLaunchedTransfer();
        }
        // Copies the restore inputs into a separate Bundle held by PickerState, so a configuration
        // change while the background restore runs can restart it from the same data.
        if (firstCreation && state != null) {
            Bundle restored = new Bundle();
            // New-format state carries only the file token; older state carries the selection as
            // parallel arrays, which are copied one by one.
            if (state.containsKey(STATE_SELECTION_FILE)) {
                restored.putString(STATE_SELECTION_FILE, restoredSelection);
            } else {
                restored.putStringArrayList("paths", state.getStringArrayList("paths"));
                restored.putStringArrayList("names", state.getStringArrayList("names"));
                restored.putLongArray("sizes", state.getLongArray("sizes"));
                restored.putLongArray("modified", state.getLongArray("modified"));
                restored.putStringArrayList("kinds", state.getStringArrayList("kinds"));
                restored.putStringArrayList("packages", state.getStringArrayList("packages"));
                restored.putLongArray("installed", state.getLongArray("installed"));
            }
            // Carried along in both formats so readSavedSelection can skip reading and
            // restoreSelection can still warn.
            restored.putBoolean(STATE_SELECTION_FAILED,
                    state.getBoolean(STATE_SELECTION_FAILED));
            retained.selectionToRestore = restored;
        }
        repository = new FileRepository(this);
        // Cached so refreshInstalledAppsAfterPermissionChange reloads the Apps tab only when the
        // grant state actually changes.
        installedAppsPermissionGranted = InstalledAppsPermission.isGranted(this);
        icons = new FileIconLoader(this);
        // The bottom-sheet list shares the selection; the host hooks let it respect the lock and
        // refresh the rest of the screen after it removes items.
        selectedList = new SelectionListController(this, selection, icons, new SelectionListController.Host() {
            @Override public boolean isSelectionLocked() { return selectionLocked(); }
            @Override public void onSelectionChanged() { updateSelection(); }
        });
        runtime = ConnectionRuntime.get(this);
        setContentView(R.layout.sl_picker_activity);
        // Back presses and the toolbar arrow both go through handleBack so the Files tab steps up
        // through directories before the activity finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleBack(); }
        });
        toolbar = findViewById(R.id.sl_picker_toolbar);
        toolbar.setTitle("Share Lite");
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        toolbar.setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description);
        toolbar.setNavigationOnClickListener(view -> handleBack());
        // A search item is added in code; showSearchButton gives it an icon and opens
        // SearchActivity for the current tab.
        searchItem = toolbar.getMenu().add(R.string.sl_picker_search);
        showSearchButton();
        selectedButton = findViewById(R.id.sl_picker_selected);
        sendButton = findViewById(R.id.sl_picker_send);
        selectedButton.setOnClickListener(view -> showSelected());
        sendButton.setOnClickListener(view -> beginSend());
        // Restores Apps permission flags and per-tab positions only when saved state exists; fresh
        // launches keep the field defaults.
        if (state != null) {
            installedAppsPermissionPromptShown = state.getBoolean(
                    STATE_APPS_PERMISSION_PROMPTED, false);
            installedAppsPermissionDenied = state.getBoolean(
                    STATE_APPS_PERMISSION_DENIED, false);
            installedAppsPermissionDenialCount = state.getInt(
                    STATE_APPS_PERMISSION_DENIALS, 0);
            installedAppsPermissionRequestInFlight = state.getBoolean(
                    STATE_APPS_PERMISSION_REQUEST_IN_FLIGHT, false);
            restoredHistorySection = state.getInt(STATE_HISTORY_SECTION, 0);
            restoredVideoSection = state.getInt(STATE_VIDEO_SECTION, 0);
            ArrayList<String> folders = state.getStringArrayList(STATE_VIDEO_FOLDERS);
            restoredVideoFolders = folders == null ? Collections.emptyList() : folders;
            restoredPhotoSection = state.getInt(STATE_PHOTO_SECTION, 0);
            ArrayList<String> albums = state.getStringArrayList(STATE_PHOTO_ALBUMS);
            restoredPhotoAlbums = albums == null ? Collections.emptyList() : albums;
            restoredSongSection = state.getInt(STATE_SONG_SECTION, 0);
            ArrayList<String> songs = state.getStringArrayList(STATE_SONG_FOLDERS);
            restoredSongFolders = songs == null ? Collections.emptyList() : songs;
            restoredDirectory = state.getString(STATE_DIRECTORY);
            String category = state.getString(STATE_CATEGORY);
            if (category != null) {
                // An unknown saved category name is ignored, leaving the Files tab on its
                // overview.
                try { restoredCategory = FileRepository.Category.valueOf(category); } catch (IllegalArgumentException ignored) {}
            }
        }
        pager = findViewById(R.id.sl_picker_pager);
        // Creating the adapter does not build pages yet; instantiateItem creates each Page on
        // demand and stores it in pages.
        pager.setAdapter(new PickerPages());
        TabLayout tabLayout = findViewById(R.id.sl_picker_tab_layout);
        // setupWithViewPager creates the tabs from getPageTitle; configureTabs has to run
        // afterwards because the tabs do not exist before this call.
        tabLayout.setupWithViewPager(pager);
        configureTabs(tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) { styleTab(tab, true); }
            @Override public void onTabUnselected(TabLayout.Tab tab) { styleTab(tab, false); }
            @Override public void onTabReselected(TabLayout.Tab tab) { styleTab(tab, true); }
        });
        // Switching pages restyles the new tab and starts its first load through enterPage, which
        // ignores pages already loaded or loading.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                styleTab(tabLayout.getTabAt(position), true);
                Page page = pages[PickerNavigation.tabAt(position)];
                if (page != null) enterPage(page);
            }
        });
        // Defaults to the VIDEOS tab; PickerNavigation.restoredTab takes the saved tab id and
        // positionOf turns it into a pager position.
        int restoredTab = PickerNavigation.restoredTab(
                state == null ? VIDEOS : state.getInt(STATE_TAB, VIDEOS));
        pager.setCurrentItem(PickerNavigation.positionOf(restoredTab), false);
        // Styles every tab explicitly because the selected listener does not report the initial
        // selection made above.
        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            styleTab(tabLayout.getTabAt(index), index == pager.getCurrentItem());
        }
        // The page may not exist yet if the pager has not laid out; in that case instantiateItem
        // calls enterPage when it builds the current position.
        Page page = pages[restoredTab];
        if (page != null) enterPage(page);
        // Null after a normal launch; after recreation, or a configuration change during a
        // restore, it restarts the background restore from the retained bundle.
        restoreSelection(retained.selectionToRestore);
        observeHistory();
        updateSelection();
    }

    /**
     * Swaps each tab's default view for the custom icon-and-label layout, mapping pager position
     * to tab id so icon and title match the page.
     */
    private void configureTabs(TabLayout tabLayout) {
        for (int index = 0; index < tabLayout.getTabCount() && index < TAB_TITLES.length; index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab == null) continue;
            int position = PickerNavigation.tabAt(index);
            View view = getLayoutInflater().inflate(R.layout.sl_picker_tab, tabLayout, false);
            ((ImageView) view.findViewById(R.id.sl_picker_tab_icon)).setImageResource(TAB_ICONS[position]);
            ((TextView) view.findViewById(R.id.sl_picker_tab_label)).setText(TAB_TITLES[position]);
            tab.setCustomView(view);
        }
    }

    /**
     * Tints both icon and label with the accent colour when selected and the unselected colour
     * otherwise; tabs without a custom view are skipped.
     */
    private void styleTab(TabLayout.Tab tab, boolean selected) {
        if (tab == null || tab.getCustomView() == null) return;
        int color = ContextCompat.getColor(this, selected ? R.color.sl_picker_blue : R.color.sl_picker_tab_unselected);
        ImageView icon = tab.getCustomView().findViewById(R.id.sl_picker_tab_icon);
        TextView label = tab.getCustomView().findViewById(R.id.sl_picker_tab_label);
        if (icon != null) icon.setColorFilter(color);
        if (label != null) label.setTextColor(color);
    }

    /**
     * Builds the Page for one tab id: inflates its layout, picks layout manager and adapter, wires
     * the segment tabs and select-all header, and consumes any restored state for that tab.
     */
    private Page createPage(int tab) {
        LayoutInflater inflater = getLayoutInflater();
        View root, content;
        // Media layouts have no separate content container, so the same view serves as root and
        // content.
        if (tab == VIDEOS || tab == PHOTOS || tab == SONGS) {
            int layout = tab == VIDEOS ? R.layout.sl_picker_videos
                    : tab == PHOTOS ? R.layout.sl_picker_photos : R.layout.sl_picker_songs;
            root = inflater.inflate(layout, pager, false);
            content = root;
        } else if (tab == FILES) {
            root = content = inflater.inflate(R.layout.sl_picker_files, pager, false);
        } else if (tab == APPS) {
            root = content = inflater.inflate(R.layout.sl_picker_apps, pager, false);
        } else if (tab == HISTORY) {
            root = content = inflater.inflate(R.layout.sl_picker_history, pager, false);
        } else {
            // Fallback for ids outside the six known tabs.
            root = content = inflater.inflate(R.layout.recyclerview, pager, false);
        }
        Page page = new Page(tab, root, content);
        // History starts with the restored received/sent section and uses a vertical list.
        if (tab == HISTORY) {
            page.historySection = restoredHistorySection;
            restoredHistorySection = 0;
            page.list.setLayoutManager(new LinearLayoutManager(this));
            page.list.setAdapter(page.historyAdapter);
            page.historyTabs.setCurrentPosition(page.historySection);
            page.historyTabs.setOnItemSelectListener(section -> {
                page.historySection = section;
                // Before the first history emission a load would only show the spinner;
                // observeHistory triggers the load once records arrive.
                if (historyReady) load(page);
            });
        } else if (tab == FILES) {
            // The Files tab resumes in the saved directory or category; with neither it shows the
            // overview.
            page.directory = restoredDirectory == null ? null : new File(restoredDirectory);
            page.category = restoredCategory;
            restoredDirectory = null;
            restoredCategory = null;
        }
        // Hides the optional "top" view if the layout has one.
        View top = content.findViewById(R.id.top);
        if (top != null) top.setVisibility(View.GONE);
        if (tab == VIDEOS) {
            page.mediaSection = restoredVideoSection;
            restoredVideoSection = 0;
            // Three-column grid where rows without an entry (folders and notices) span all three
            // columns. Example: rows [notice, folder, v1, v2, v3, v4] give a full-width notice, a
            // full-width folder, then v1–v3 on one line and v4 on the next.
            final GridLayoutManager manager = new GridLayoutManager(this, 3);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) {
                    return position >= 0 && position < page.mediaAdapter.rows.size()
                            && page.mediaAdapter.rows.get(position).entry == null ? 3 : 1;
                }
            });
            page.list.setLayoutManager(manager);
            page.list.setAdapter(page.mediaAdapter);
            page.mediaTabs.setCurrentPosition(page.mediaSection);
            // Video folder keys are saved in PickerVideoBrowser's own format, so they go through
            // restoreExpanded rather than being used as raw paths.
            page.expandedVideoFolders.addAll(PickerVideoBrowser.restoreExpanded(restoredVideoFolders));
            restoredVideoFolders = Collections.emptyList();
            page.mediaTabs.setOnItemSelectListener(section -> {
                page.mediaSection = section;
                renderVideos(page);
            });
            // The select-all header toggles every entry on the page; while locked it only
            // refreshes, which resets the checkbox to the real state.
            page.mediaHeader.setOnClickListener(view -> {
                if (selectionLocked()) { updateSelection(); return; }
                selection.toggleGroup(page.mediaEntries);
                updateSelection();
            });
        } else if (tab == PHOTOS) {
            page.mediaSection = restoredPhotoSection;
            restoredPhotoSection = 0;
            // Photo album and song folder keys are absolute parent paths, stored and restored
            // as-is.
            page.expandedPhotoAlbums.addAll(restoredPhotoAlbums);
            restoredPhotoAlbums = Collections.emptyList();
            final GridLayoutManager manager = new GridLayoutManager(this, 3);
            // Album headers span the full width only in album mode (section not 0); in the plain
            // grid every photo takes one cell.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) {
                    return page.mediaSection != 0 && position >= 0
                            && position < page.photoAlbumAdapter.rows.size()
                            && page.photoAlbumAdapter.rows.get(position).entry == null ? 3 : 1;
                }
            });
            page.list.setLayoutManager(manager);
            // The adapter follows the saved section; renderPhotos swaps it again whenever the
            // section changes.
            page.list.setAdapter(page.mediaSection == 0 ? page.photoAdapter : page.photoAlbumAdapter);
            page.mediaTabs.setCurrentPosition(page.mediaSection);
            page.mediaTabs.setOnItemSelectListener(section -> {
                page.mediaSection = section;
                renderPhotos(page);
            });
            page.mediaHeader.setOnClickListener(view -> {
                if (selectionLocked()) { updateSelection(); return; }
                selection.toggleGroup(page.mediaEntries);
                updateSelection();
            });
            // Rendering right away with no result only hides the spinner and sets header
            // visibility until load delivers data.
            renderPhotos(page);
        } else if (tab == SONGS) {
            page.mediaSection = restoredSongSection;
            restoredSongSection = 0;
            page.expandedSongFolders.addAll(restoredSongFolders);
            restoredSongFolders = Collections.emptyList();
            page.list.setLayoutManager(new LinearLayoutManager(this));
            page.list.setAdapter(page.songAdapter);
            page.mediaTabs.setCurrentPosition(page.mediaSection);
            page.mediaTabs.setOnItemSelectListener(section -> {
                page.mediaSection = section;
                renderSongs(page);
            });
            page.mediaHeader.setOnClickListener(view -> {
                if (selectionLocked()) { updateSelection(); return; }
                selection.toggleGroup(page.mediaEntries);
                updateSelection();
            });
            renderSongs(page);
        } else if (tab == FILES || tab == APPS) {
        if (tab == APPS) {
            // Apps show three per row; anything that is not an entry (notices) spans the full
            // width.
            GridLayoutManager manager = new GridLayoutManager(this, 3);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) {
                    return position >= 0 && position < page.filesAdapter.rows.size()
                            && page.filesAdapter.rows.get(position).type == Row.ENTRY ? 1 : 3;
                }
            });
            page.list.setLayoutManager(manager);
        } else {
            page.list.setLayoutManager(new LinearLayoutManager(this));
        }
        page.list.setAdapter(page.filesAdapter);
        page.mediaHeader.setOnClickListener(view -> {
            if (selectionLocked()) { updateSelection(); return; }
            selection.toggleGroup(page.mediaEntries);
            updateSelection();
        });
        }
        return page;
    }

    /**
     * Applies the accent colour and segment gap to a TabGroup; null groups are skipped because not
     * every layout has segment tabs.
     */
    private void styleSegmentTabs(TabGroup tabs) {
        if (tabs == null) return;
        tabs.setAccentColor(ContextCompat.getColor(this, R.color.sl_picker_blue));
        tabs.setSegmentGap(getResources().getDimension(R.dimen.sl_picker_segment_gap));
    }

    /**
     * Entry point when a tab becomes visible; a page that is loaded or loading is left alone. The
     * Apps tab additionally goes through the installed-apps permission gate first.
     */
    private void enterPage(Page page) {
        if (page.loaded || page.loading) return;
        if (page.tab == APPS && InstalledAppsPermission.requiresRequest(this)) {
            // While the system request is still open the list loads in its denied form;
            // onRequestPermissionsResult reloads it once the answer arrives.
            if (installedAppsPermissionRequestInFlight) {
                // A permission request is still pending; show the list as denied until its result arrives.
                installedAppsPermissionDenied = true;
                load(page);
                return;
            }
            // The first visit shows the rationale and defers loading until the user answers Allow
            // or Not now.
            if (!installedAppsPermissionPromptShown) {
                installedAppsPermissionPromptShown = true;
                showInstalledAppsPermissionRationale(page);
                return;
            }
            // After the prompt has been shown once, the tab loads immediately with the denied
            // notice instead of asking again.
            installedAppsPermissionDenied = true;
        }
        load(page);
    }

    /**
     * Shows the rationale dialog, or reloads directly if the permission no longer needs a request,
     * for example after it was granted in settings.
     */
    private void showInstalledAppsPermissionRationale(Page page) {
        if (!InstalledAppsPermission.requiresRequest(this)) {
            installedAppsPermissionDenied = false;
            page.loaded = false;
            load(page);
            return;
        }
        // Only one rationale dialog exists at a time; an older one is dismissed first.
        dismissInstalledAppsPermissionDialog();
        installedAppsPermissionPromptShown = true;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sl_picker_apps_permission_title)
                .setMessage(getString(R.string.sl_picker_apps_permission_rationale,
                        getString(R.string.app_name)))
                .setPositiveButton(R.string.sl_picker_apps_permission_allow,
                        (ignored, which) -> requestInstalledAppsPermission(page))
                .setNegativeButton(R.string.sl_picker_apps_permission_not_now,
                        (ignored, which) -> showDeniedAppsPermission(page))
                .create();
        // Cancelling with Back or an outside tap counts as Not now and shows the denied state.
        dialog.setOnCancelListener(cancelled -> showDeniedAppsPermission(page));
        // Clears the field only if it still points at this dialog, so dismissing an old dialog
        // cannot wipe the reference to a newer one.
        dialog.setOnDismissListener(dismissed -> {
            if (installedAppsPermissionDialog == dialog) installedAppsPermissionDialog = null;
        });
        installedAppsPermissionDialog = dialog;
        dialog.show();
    }

    /**
     * Requests the permission once; the in-flight flag is also saved to state, so a recreated
     * activity knows an answer is still due.
     */
    private void requestInstalledAppsPermission(Page page) {
        if (installedAppsPermissionRequestInFlight) return;
        dismissInstalledAppsPermissionDialog();
        installedAppsPermissionPromptShown = true;
        installedAppsPermissionRequestInFlight = true;
        requestPermissions(new String[]{"com.android.permission.GET_INSTALLED_APPS"},
                REQUEST_INSTALLED_APPS_PERMISSION);
    }

    /**
     * Re-evaluates the denied flag; without a result yet the page loads fresh, otherwise it just
     * re-renders to show the notice.
     */
    private void showDeniedAppsPermission(Page page) {
        installedAppsPermissionDenied = InstalledAppsPermission.requiresRequest(this);
        if (page.result == null) {
            page.loaded = false;
            load(page);
        } else {
            render(page);
        }
    }

    /**
     * Decides when Retry should open app settings instead of the dialog: false with no denials;
     * true after two or more; after exactly one, true only when the system no longer offers a
     * rationale.
     */
    private boolean recoverInstalledAppsThroughSettings() {
        return installedAppsPermissionDenialCount > 0 && (
                installedAppsPermissionDenialCount >= 2
                        || !shouldShowRequestPermissionRationale(
                                "com.android.permission.GET_INSTALLED_APPS"));
    }

    /**
     * Opens this app's details page in system settings; devices without a handler get a toast
     * instead.
     */
    private void openInstalledAppsSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            toast(R.string.sl_picker_apps_permission_settings_unavailable);
        }
    }

    /**
     * Nulls the field before dismissing so the dismiss listener's identity check finds nothing to
     * clear.
     */
    private void dismissInstalledAppsPermissionDialog() {
        AlertDialog dialog = installedAppsPermissionDialog;
        installedAppsPermissionDialog = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Called from onResume to catch grants or revocations made outside the app; it does nothing
     * while a request is in flight because onRequestPermissionsResult handles that case.
     */
    private void refreshInstalledAppsAfterPermissionChange() {
        if (installedAppsPermissionRequestInFlight) return;
        boolean granted = InstalledAppsPermission.isGranted(this);
        if (granted == installedAppsPermissionGranted) return;
        installedAppsPermissionGranted = granted;
        if (granted) installedAppsPermissionDenialCount = 0;
        Page page = pages[APPS];
        // A page not yet loaded picks up the new state when it is entered, so only a loaded page
        // is reloaded here.
        if (page == null || !page.loaded) return;
        installedAppsPermissionDenied = !granted && InstalledAppsPermission.requiresRequest(this);
        page.loaded = false;
        load(page);
    }

    /**
     * Starts a background load for a page; the UI-thread callback stores the result and renders it
     * unless a newer load or destruction superseded it.
     */
    private void load(Page page) {
        // History has nothing to query until the first LiveData emission, so it shows the spinner,
        // or the failure message if the store already reported an error.
        if (page.tab == HISTORY && !historyReady) {
            page.progress.setVisibility(View.VISIBLE);
            if (historyFailed) empty(page, R.string.picker_read_failed);
            return;
        }
        // Incrementing the generation makes the callbacks of earlier loads for this page return
        // without touching it.
        int generation = ++page.generation;
        // Page fields are read here on the UI thread and captured as locals because the UI thread
        // may change them while the task runs.
        File target = page.directory;
        FileRepository.Category category = page.category;
        List<TransferRecord> records = new ArrayList<>(historyRecords);
        int direction = page.historySection;
        AtomicReference<List<PickerHistoryModel.Item>> history = new AtomicReference<>();
        // An earlier task is cancelled with interruption; its callback would be ignored anyway
        // through the generation check.
        if (page.task != null) page.task.cancel(true);
        page.loading = true;
        page.empty.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the list's space in the layout while the spinner shows.
        page.list.setVisibility(View.INVISIBLE);
        page.progress.setVisibility(View.VISIBLE);
        page.task = discovery.submit(() -> {
            Map<FileRepository.Category, FileRepository.Result> categories = new EnumMap<>(FileRepository.Category.class);
            FileRepository.Result result;
            if (page.tab == HISTORY) {
                // Section 0 is received transfers, any other section is sent.
                PickerHistoryModel.Direction requested = direction == 0
                        ? PickerHistoryModel.Direction.RECEIVED : PickerHistoryModel.Direction.SENT;
                history.set(PickerHistoryModel.build(records, requested, getString(R.string.history_today)));
                result = null;
            } else if (page.tab == FILES) {
                if (target != null) result = repository.directory(target);
                else if (category != null) result = repository.aggregate(category);
                else {
                    FileRepository.Result capacity = repository.capacity();
                    categories.putAll(repository.aggregateCategories());
                    result = capacity;
                }
            } else {
                // Apps come from launchableApps; the media tabs query by kind.
                result = page.tab == APPS ? repository.launchableApps() : repository.media(page.tab == VIDEOS
                        ? FileEntry.Kind.VIDEO : page.tab == PHOTOS ? FileEntry.Kind.PHOTO : FileEntry.Kind.SONG);
            }
            runOnUiThread(() -> {
                // Drops the result if the activity is gone or a newer load, openOverview or
                // onDestroy bumped the generation.
                if (isDestroyed() || page.generation != generation) return;
                page.loading = false;
                page.loaded = true;
                page.result = result;
                if (history.get() != null) page.historyItems = history.get();
                // Adopts the directory reported by the result, except when access was denied, so
                // the requested directory stays in the breadcrumbs.
                if (page.tab == FILES && target != null && result.directory != null && result.problem != FileRepository.Problem.ACCESS_DENIED) {
                    page.directory = result.directory;
                }
                // Caches the overview so openOverview can show it again without another query.
                if (page.tab == FILES && target == null && category == null) {
                    page.overview = result;
                    page.categoryResults = categories;
                }
                render(page);
            });
        });
    }

    /**
     * Observes completed transfers and store errors for the History tab, tied to this activity's
     * lifecycle.
     */
    private void observeHistory() {
        TransferHistoryStore store = TransferHistoryStore.getInstance(this);
        store.observeFiltered(null, "COMPLETED").observe(this, records -> {
            // Copies the list so later loads work on a snapshot the store cannot change under
            // them.
            historyRecords = records == null ? Collections.emptyList() : new ArrayList<>(records);
            historyFailed = false; historyReady = true;
            Page page = pages[HISTORY]; if (page != null) load(page);
        });
        store.observeErrors().observe(this, error -> {
            // Only errors flagged as blocking the history page are shown.
            if (error == null || !error.blocksHistoryPage()) return;
            historyFailed = true;
            Page page = pages[HISTORY];
            if (page == null) return;
            // With nothing on screen the failure message replaces the list; with items already
            // shown they stay and a toast reports the error.
            if (page.historyItems.isEmpty()) empty(page, R.string.picker_read_failed);
            else { renderHistory(page); toast(R.string.sl_picker_history_error); }
        });
    }

    /**
     * Dispatches to the per-tab renderer; the code after the dispatch lines handles only the Files
     * tab.
     */
    private void render(Page page) {
        if (page.tab == HISTORY) { renderHistory(page); return; }
        if (page.result == null || page.loading) return;
        if (page.tab == VIDEOS) { renderVideos(page); return; }
        if (page.tab == PHOTOS) { renderPhotos(page); return; }
        if (page.tab == SONGS) { renderSongs(page); return; }
        if (page.tab == APPS) { renderApps(page); return; }
        page.progress.setVisibility(View.GONE);

        FileRepository.Problem problem = page.result.problem;
        // Three Files modes: a directory listing, a category listing, or the overview when neither
        // is set.
        boolean directoryMode = page.tab == FILES && page.directory != null;
        boolean overview = page.tab == FILES && page.directory == null && page.category == null;
        if (page.tab == FILES) {
            page.mediaHeader.setVisibility(overview ? View.GONE : View.VISIBLE);
            page.mediaEntries = page.result.entries;
            page.mediaTitle.setText(getString(R.string.sl_picker_media_count,
                    getString(page.category == null ? R.string.sl_picker_files : categoryTitle(page.category)),
                    page.mediaEntries.size()));
            // Clears any checked-change listener before setting the state in code, so the
            // programmatic change cannot fire a toggle.
            page.mediaSelectAll.setOnCheckedChangeListener(null);
            page.mediaSelectAll.setChecked(selection.allSelected(page.mediaEntries));
            page.mediaSelectAll.setEnabled(!selectionLocked() && !page.mediaEntries.isEmpty());
        }
        // A denied result with no entries shows a directory-level message when the app does have
        // shared-storage access, and the general storage-permission message otherwise.
        if (problem == FileRepository.Problem.ACCESS_DENIED && page.result.entries.isEmpty()) {
            empty(page, directoryMode && repository.hasSharedStorageAccess()
                    ? R.string.directory_access_denied : R.string._sd_permission);
            updateBreadcrumbs(page); return;
        }
        if (problem == FileRepository.Problem.READ_FAILED && page.result.entries.isEmpty()) {
            empty(page, directoryMode ? R.string.directory_read_failed : R.string.picker_read_failed);
            updateBreadcrumbs(page); return;
        }

        List<Row> rows = new ArrayList<>();
        // A result with a problem but some entries gets a partial-access notice above the rows.
        if (problem != FileRepository.Problem.NONE || (page.tab == HISTORY && historyFailed)) {
            rows.add(Row.notice(getString(R.string.picker_partial_access)));
        }
        // Overview rows: one storage row, then one row per category in enum order, with count 0
        // and no problem when a category result is missing.
        if (overview) {
            rows.add(Row.storage(page.result));
            for (FileRepository.Category item : FileRepository.Category.values()) {
                FileRepository.Result category = page.categoryResults.get(item);
                rows.add(Row.category(item, category == null ? 0 : category.entries.size(),
                        category == null ? FileRepository.Problem.NONE : category.problem));
            }
        } else {
            List<FileEntry> entries = page.result.entries;
            // Categories other than LARGE are split into type groups, each with a header row
            // followed by its entries.
            if (page.tab == FILES && page.category != null && page.category != FileRepository.Category.LARGE) {
                for (FileAggregateCatalog.TypeGroup<FileEntry> group : repository.typeGroups(page.category, entries)) {
                    rows.add(Row.header(group.title, group.entries.size()));
                    for (FileEntry entry : group.entries) rows.add(Row.entry(entry));
                }
            } else {
                for (FileEntry entry : entries) rows.add(Row.entry(entry));
            }
            // An empty listing shows a message that depends on whether there was a problem and on
            // directory mode.
            if (entries.isEmpty()) {
                empty(page, problem == FileRepository.Problem.NONE
                        ? (directoryMode ? R.string.directory_empty : R.string.no_results)
                        : R.string.picker_partial_access);
                updateBreadcrumbs(page); return;
            }
        }
        page.empty.setVisibility(View.GONE);
        page.list.setVisibility(View.VISIBLE);
        // The Files tab uses FilesAdapter.
        if (page.tab == FILES) page.filesAdapter.replace(rows);
        else page.adapter.replace(rows);
        updateBreadcrumbs(page);
    }

    /**
     * Shows either the history items or an empty message, which reads as a read failure after a
     * store error.
     */
    private void renderHistory(Page page) {
        page.progress.setVisibility(View.GONE);
        if (page.historyItems.isEmpty()) {
            empty(page, historyFailed ? R.string.picker_read_failed : R.string.sl_picker_history_empty);
            return;
        }
        page.empty.setVisibility(View.GONE);
        page.list.setVisibility(View.VISIBLE);
        page.historyAdapter.replace(page.historyItems);
    }

    private void renderVideos(Page page) {
        // The select-all header only makes sense for the flat list, so folder mode hides it.
        page.mediaHeader.setVisibility(page.mediaSection == 0 ? View.VISIBLE : View.GONE);
        // Before any result exists only the spinner state is updated.
        if (page.result == null) { page.progress.setVisibility(page.loading ? View.VISIBLE : View.GONE); return; }
        page.mediaEntries = page.result.entries;
        FileRepository.Problem problem = page.result.problem;
        // PickerMediaState.resolve turns the loading flag, problem and entry count into one state,
        // so the branches below never overlap.
        PickerMediaState.Kind state = PickerMediaState.resolve(page.loading, problem, page.mediaEntries.size());
        if (state == PickerMediaState.Kind.LOADING) {
            page.empty.setVisibility(View.GONE);
            page.list.setVisibility(View.INVISIBLE);
            page.progress.setVisibility(View.VISIBLE);
            return;
        }
        page.progress.setVisibility(View.GONE);
        if (state == PickerMediaState.Kind.PERMISSION) {
            empty(page, R.string._sd_permission, PickerMediaState.Action.STORAGE_SETTINGS);
            return;
        }
        if (state == PickerMediaState.Kind.FAILURE) {
            empty(page, R.string.picker_read_failed, PickerMediaState.Action.RETRY);
            return;
        }
        if (state == PickerMediaState.Kind.EMPTY) {
            empty(page, R.string.sl_picker_no_videos);
            return;
        }
        page.empty.setVisibility(View.GONE);
        page.list.setVisibility(View.VISIBLE);
        page.mediaTitle.setText(getString(R.string.sl_picker_media_count,
                getString(R.string.sl_picker_videos), page.mediaEntries.size()));
        page.mediaSelectAll.setOnCheckedChangeListener(null);
        page.mediaSelectAll.setChecked(selection.allSelected(page.mediaEntries));
        page.mediaSelectAll.setEnabled(!selectionLocked() && !page.mediaEntries.isEmpty());
        List<PickerVideoBrowser.Row> rows;
        // Section 0 lists every video flat, with an optional notice first; other sections group by
        // folder through PickerVideoBrowser using the expanded set.
        if (page.mediaSection == 0) {
            rows = new ArrayList<>();
            if (state == PickerMediaState.Kind.PARTIAL) {
                rows.add(PickerVideoBrowser.Row.notice(getString(R.string.picker_partial_access)));
            }
            for (FileEntry entry : page.mediaEntries) rows.add(PickerVideoBrowser.Row.entry(entry));
        } else {
            String notice = state == PickerMediaState.Kind.PARTIAL ? getString(R.string.picker_partial_access) : null;
            rows = PickerVideoBrowser.rows(page.mediaEntries, page.expandedVideoFolders, notice);
        }
        page.mediaAdapter.replace(rows);
    }

    /**
     * Shows the grid in section 0 and the album view otherwise, swapping adapters each time so the
     * section toggle takes effect.
     */
    private void renderPhotos(Page page) {
        page.progress.setVisibility(View.GONE);
        page.mediaHeader.setVisibility(page.mediaSection == 0 ? View.VISIBLE : View.GONE);
        if (page.result == null) return;
        page.mediaEntries = page.result.entries;
        FileRepository.Problem problem = page.result.problem;
        if (problem == FileRepository.Problem.ACCESS_DENIED && page.result.entries.isEmpty()) {
            empty(page, R.string._sd_permission); return;
        }
        if (problem == FileRepository.Problem.READ_FAILED && page.result.entries.isEmpty()) {
            empty(page, R.string.picker_read_failed); return;
        }
        if (page.result.entries.isEmpty()) { empty(page, R.string.sl_picker_no_photos); return; }
        page.empty.setVisibility(View.GONE);
        page.list.setVisibility(View.VISIBLE);
        page.mediaTitle.setText(getString(R.string.sl_picker_media_count,
                getString(R.string.sl_picker_photos), page.mediaEntries.size()));
        page.mediaSelectAll.setOnCheckedChangeListener(null);
        page.mediaSelectAll.setChecked(selection.allSelected(page.mediaEntries));
        page.mediaSelectAll.setEnabled(!selectionLocked());
        if (page.mediaSection == 0) {
            page.list.setAdapter(page.photoAdapter);
            page.photoAdapter.replace(page.mediaEntries);
        } else {
            page.list.setAdapter(page.photoAlbumAdapter);
            // Albums are regrouped from the entries on each render; expandedPhotoAlbums decides
            // which albums list their photos.
            page.photoAlbumAdapter.replace(photoAlbums(page.mediaEntries), page.expandedPhotoAlbums);
        }
    }

    private void renderSongs(Page page) {
        page.progress.setVisibility(View.GONE);
        page.mediaHeader.setVisibility(page.mediaSection == 0 ? View.VISIBLE : View.GONE);
        if (page.result == null) return;
        page.mediaEntries = page.result.entries;
        FileRepository.Problem problem = page.result.problem;
        if (problem == FileRepository.Problem.ACCESS_DENIED && page.result.entries.isEmpty()) {
            empty(page, R.string._sd_permission); return;
        }
        if (problem == FileRepository.Problem.READ_FAILED && page.result.entries.isEmpty()) {
            empty(page, R.string.picker_read_failed); return;
        }
        if (page.result.entries.isEmpty()) { empty(page, R.string.sl_picker_no_songs); return; }
        page.empty.setVisibility(View.GONE);
        page.list.setVisibility(View.VISIBLE);
        page.mediaTitle.setText(getString(R.string.sl_picker_media_count,
                getString(R.string.sl_picker_songs), page.mediaEntries.size()));
        page.mediaSelectAll.setOnCheckedChangeListener(null);
        page.mediaSelectAll.setChecked(selection.allSelected(page.mediaEntries));
        page.mediaSelectAll.setEnabled(!selectionLocked());
        // Section 1 means folder mode; expanded folders come from the page's set, which is also
        // saved in onSaveInstanceState.
        page.songAdapter.replace(page.mediaEntries, page.mediaSection == 1, page.expandedSongFolders);
    }

    /**
     * Renders the Apps tab; the permission notice applies only while the denied flag is set and
     * the permission still needs a request.
     */
    private void renderApps(Page page) {
        page.progress.setVisibility(View.GONE);
        if (page.result == null) return;
        page.mediaEntries = page.result.entries;
        page.mediaHeader.setVisibility(page.mediaEntries.isEmpty() ? View.GONE : View.VISIBLE);
        page.mediaTitle.setText(getString(R.string.sl_picker_media_count,
                getString(R.string.sl_picker_apps), page.mediaEntries.size()));
        page.mediaSelectAll.setOnCheckedChangeListener(null);
        page.mediaSelectAll.setChecked(selection.allSelected(page.mediaEntries));
        page.mediaSelectAll.setEnabled(!selectionLocked() && !page.mediaEntries.isEmpty());
        FileRepository.Problem problem = page.result.problem;
        boolean permissionNotice = installedAppsPermissionDenied
                && InstalledAppsPermission.requiresRequest(this);
        boolean permissionSettings = permissionNotice
                && recoverInstalledAppsThroughSettings();
        // With nothing listed the Retry action either opens settings or reshows the rationale,
        // depending on the denial history.
        if (permissionNotice && page.result.entries.isEmpty()) {
            empty(page, permissionSettings ? R.string.sl_picker_apps_permission_settings
                    : R.string.sl_picker_apps_permission_denied, PickerMediaState.Action.RETRY,
                    permissionSettings ? this::openInstalledAppsSettings
                            : () -> showInstalledAppsPermissionRationale(page));
            return;
        }
        if (problem == FileRepository.Problem.READ_FAILED && page.result.entries.isEmpty()) {
            empty(page, R.string.sl_picker_apps_read_failed, PickerMediaState.Action.RETRY); return;
        }
        if (page.result.entries.isEmpty()) { empty(page, R.string.sl_picker_no_apps); return; }
        List<Row> rows = new ArrayList<>();
        // With some apps listed, the notice becomes a tappable row above the list, using the same
        // settings-or-rationale rule.
        if (permissionNotice) {
            rows.add(permissionSettings
                    ? Row.permissionSettings(getString(R.string.sl_picker_apps_permission_settings))
                    : Row.permissionNotice(getString(R.string.sl_picker_apps_permission_denied)));
        }
        if (problem != FileRepository.Problem.NONE) {
            rows.add(Row.notice(getString(R.string.picker_partial_access)));
        }
        for (FileEntry entry : page.result.entries) rows.add(Row.entry(entry));
        page.empty.setVisibility(View.GONE);
        page.list.setVisibility(View.VISIBLE);
        page.filesAdapter.replace(rows);
    }

    private void empty(Page page, int message) {
        empty(page, message, PickerMediaState.Action.NONE);
    }

    private void empty(Page page, int message, PickerMediaState.Action action) {
        empty(page, message, action, null);
    }

    /**
     * Shows the empty layout with a message and empties every adapter the page has, so no stale
     * rows remain behind it. The action button, if the layout has one, is shown only for an action
     * other than NONE.
     */
    private void empty(Page page, int message,
            PickerMediaState.Action action, Runnable override) {
        page.progress.setVisibility(View.GONE); page.list.setVisibility(View.GONE); page.empty.setVisibility(View.VISIBLE);
        ((TextView) page.empty.findViewById(R.id.hint)).setText(message);
        page.adapter.replace(Collections.emptyList());
        if (page.mediaAdapter != null) page.mediaAdapter.replace(Collections.emptyList());
        if (page.photoAdapter != null) page.photoAdapter.replace(Collections.emptyList());
        if (page.photoAlbumAdapter != null)
            page.photoAlbumAdapter.replace(Collections.emptyList(), page.expandedPhotoAlbums);
        if (page.songAdapter != null)
            page.songAdapter.replace(Collections.emptyList(), false, page.expandedSongFolders);
        if (page.filesAdapter != null) page.filesAdapter.replace(Collections.emptyList());
        if (page.historyAdapter != null) page.historyAdapter.replace(Collections.emptyList());
        if (page.emptyAction == null) return;
        if (action == PickerMediaState.Action.NONE) {
            page.emptyAction.setVisibility(View.GONE);
            page.emptyAction.setOnClickListener(null);
            return;
        }
        // STORAGE_SETTINGS gets the open-settings label; RETRY gets the retry label.
        page.emptyAction.setText(action == PickerMediaState.Action.STORAGE_SETTINGS
                ? R.string.sl_picker_open_settings : R.string.sl_picker_retry);
        page.emptyAction.setVisibility(View.VISIBLE);
        // An override runnable wins over the default action, which is the storage settings screen
        // or a plain reload.
        page.emptyAction.setOnClickListener(view -> {
            if (override != null) override.run();
            else if (action == PickerMediaState.Action.STORAGE_SETTINGS) openStorageSettings();
            else reload(page);
        });
    }

    /**
     * Does nothing while a load runs; otherwise clears loaded and starts a fresh load.
     */
    private void reload(Page page) {
        if (page.loading) return;
        if (page.task != null) page.task.cancel(true);
        page.loaded = false;
        load(page);
    }

    /**
     * Switches the Files tab to a directory listing, clears the category, scrolls to the top and
     * reloads.
     */
    private void openDirectory(Page page, File directory) {
        page.directory = directory; page.category = null; page.loaded = false;
        page.list.scrollToPosition(0); load(page); updateBreadcrumbs(page);
    }

    private void openCategory(Page page, FileRepository.Category category) {
        page.category = category; page.directory = null; page.loaded = false;
        page.list.scrollToPosition(0); load(page); updateBreadcrumbs(page);
    }

    /**
     * Bumps the generation and cancels so an in-flight directory or category load cannot overwrite
     * the overview; the cached overview is shown without a query when available.
     */
    private void openOverview(Page page) {
        page.generation++;
        if (page.task != null) page.task.cancel(true);
        page.loading = false; page.directory = null; page.category = null;
        page.list.scrollToPosition(0);
        if (page.overview == null) load(page);
        else { page.loaded = true; page.result = page.overview; render(page); }
    }

    /**
     * Rebuilds the Files breadcrumb. Example: root /storage/emulated/0 and directory
     * /storage/emulated/0/DCIM/Camera give Files › internal storage › DCIM › Camera, each crumb
     * opening its own path.
     */
    private void updateBreadcrumbs(Page page) {
        if (page.tab != FILES) return;
        HorizontalScrollView zone = page.root.findViewById(R.id.sl_picker_files_breadcrumb_zone);
        // The breadcrumb bar is hidden on the overview.
        zone.setVisibility(page.directory == null && page.category == null ? View.GONE : View.VISIBLE);
        LinearLayout content = page.root.findViewById(R.id.sl_picker_files_breadcrumb_content);
        content.removeAllViews();
        breadcrumb(content, getString(R.string.files), () -> openOverview(page));
        if (page.category != null) {
            // A category crumb is the last step and does nothing when tapped.
            breadcrumb(content, getString(categoryTitle(page.category)), () -> {});
        } else if (page.directory != null) {
            breadcrumb(content, getString(R.string.internal_storage), () -> openDirectory(page, repository.root()));
            String root = repository.root().getAbsolutePath();
            String target = page.directory.getAbsolutePath();
            // Path crumbs are added only for directories under the repository root; any other
            // directory shows just the first two crumbs.
            if (target.startsWith(root + File.separator)) {
                File current = repository.root();
                for (String part : target.substring(root.length() + 1).split("/")) {
                    // Skips empty parts produced by doubled separators.
                    if (part.isEmpty()) continue;
                    File next = new File(current, part);
                    breadcrumb(content, part, () -> openDirectory(page, next));
                    current = next;
                }
            }
        }
        // Posted so the scroll runs after the new crumbs are laid out, keeping the deepest crumb
        // in view.
        zone.post(() -> zone.fullScroll(View.FOCUS_RIGHT));
    }

    /**
     * Appends one tappable crumb, preceded by a grey separator unless it is the first child.
     */
    private void breadcrumb(LinearLayout content, String label, Runnable action) {
        if (content.getChildCount() > 0) {
            TextView separator = new TextView(this);
            separator.setText(" › "); separator.setTextColor(Color.rgb(0x78, 0x78, 0x78)); content.addView(separator);
        }
        TextView view = new TextView(this);
        view.setText(label); view.setTextSize(15); view.setTextColor(Color.rgb(0x57, 0x57, 0x57));
        view.setGravity(Gravity.CENTER_VERTICAL); view.setPadding(dp(8), 0, dp(8), 0);
        view.setBackgroundResource(android.R.drawable.list_selector_background);
        view.setOnClickListener(ignored -> action.run());
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showSearchButton() {
        searchItem.setIcon(R.drawable.sl_picker_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setOnMenuItemClickListener(item -> { showSearch(); return true; });
    }

    /**
     * Opens search for the tab now shown; a device without the activity gets a toast.
     */
    private void showSearch() {
        Intent intent = searchIntent(this, PickerNavigation.tabAt(pager.getCurrentItem()));
        try { startActivityForResult(intent, REQUEST_SEARCH); }
        catch (ActivityNotFoundException error) { toast(R.string.search_unavailable); }
    }

    /**
     * On Android 11 (R) and later this targets the all-files-access screen for this package;
     * earlier releases get the app details page.
     */
    static Intent storageRecoveryIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    private void openStorageSettings() {
        try {
            startActivity(storageRecoveryIntent(this));
        } catch (ActivityNotFoundException primary) {
            try {
                // If the package-specific screen has no handler, the general all-files-access list
                // is tried, and a toast appears only when that also fails.
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (ActivityNotFoundException fallback) {
                toast(R.string._sd_permission);
            }
        }
    }

    static Intent searchIntent(Context context, int currentTab) {
        return new Intent(context, SearchActivity.class)
                .putExtra("entry", false)
                .putExtra(EXTRA_TYPE, currentTab);
    }

    /**
     * While locked the selection is left unchanged and a refresh puts checkboxes back to their
     * real state.
     */
    private void toggle(FileEntry entry) {
        if (selectionLocked()) { updateSelection(); return; }
        selection.toggle(entry); updateSelection();
    }

    /**
     * Refreshes everything that shows selection: counter, button colours and icons, enabled
     * states, and each adapter on each page. Call it after any change to the selection or the
     * lock.
     */
    private void updateSelection() {
        boolean empty = selection.isEmpty();
        boolean locked = selectionLocked();
        int color = ContextCompat.getColor(this, empty ? R.color.sl_picker_unsend : R.color.sl_picker_blue);
        selectedButton.setText(getString(R.string.sl_picker_selected_count,
                getString(R.string.sl_picker_selected), selection.size()));
        selectedButton.setTextColor(color);
        selectedButton.setCompoundDrawablesRelativeWithIntrinsicBounds(empty
                ? R.drawable.sl_picker_icon_select : R.drawable.sl_picker_icon_selected, 0, 0, 0);
        // The selected-list button stays usable with an empty selection; Send needs a non-empty,
        // unlocked selection.
        selectedButton.setEnabled(!locked);
        sendButton.setText(R.string.sl_picker_send); sendButton.setEnabled(!empty && !locked);
        sendButton.setBackgroundResource(empty ? R.drawable.sl_picker_bg_unsend : R.drawable.sl_picker_bg_send);
        // Adapters report which rows actually changed or rebind all rows, depending on the
        // adapter.
        for (Page page : pages) if (page != null) {
            page.adapter.selectionChanged();
            if (page.mediaSelectAll != null) {
                page.mediaSelectAll.setChecked(selection.allSelected(page.mediaEntries));
                page.mediaSelectAll.setEnabled(!locked && !page.mediaEntries.isEmpty());
            }
            if (page.mediaAdapter != null) {
                page.mediaAdapter.selectionChanged();
            }
            if (page.photoAdapter != null) page.photoAdapter.selectionChanged();
            if (page.photoAlbumAdapter != null) page.photoAlbumAdapter.selectionChanged();
            if (page.songAdapter != null) page.songAdapter.selectionChanged();
            if (page.filesAdapter != null) page.filesAdapter.selectionChanged();
            if (page.historyAdapter != null) page.historyAdapter.selectionChanged();
        }
        if (selectedList != null) selectedList.refresh();
    }

    private void showSelected() { selectedList.show(); }

    /**
     * Locked while a restore runs, while dispatch is busy, and during every stage of folder
     * preparation: running, task still set, or an outcome not yet consumed.
     */
    private boolean selectionLocked() {
        return restoringSelection || dispatch.isBusy() || retained.folderPreparing
                || retained.folderPreparationTask != null || retained.folderOutcome != null;
    }

    /**
     * Starts a send. An empty selection means connection only; folder selections go through
     * preparation first; otherwise the entries go straight to dispatch.
     */
    private void beginSend() {
        if (selectionLocked()) return;
        // Counts entries that are not directories for the analytics event.
        int filesCount = 0;
        for (FileEntry entry : selection.entries()) {
            if (entry.kind != FileEntry.Kind.DIRECTORY) filesCount++;
        }
        TransferAnalytics.record(this, TransferAnalytics.Event.SEND_SUBMIT,
                selection.isEmpty() ? "connection_only" : "files",
                filesCount);
        if (selection.isEmpty()) {
            if (!dispatch.beginConnectionOnly()) return;
        } else {
            List<FileEntry> entries = selection.entries();
            // Selections that need preparation continue asynchronously; pollFolderPreparation
            // later passes the prepared entries to dispatch.
            if (FolderSelectionPreparer.requiresPreparation(entries)) {
                beginFolderPreparation(entries);
                return;
            }
            // If dispatch does not accept the entries, nothing else happens.
            if (!dispatch.begin(entries)) return;
        }
        // Refreshes first so the lock shows, then tries to validate the new ticket at once.
        updateSelection(); validatePendingSend();
    }

    /**
     * Starts preparing a folder selection on the retained worker and shows the progress dialog;
     * ignored while one is running or the list is empty.
     */
    private void beginFolderPreparation(List<FileEntry> entries) {
        if (retained.folderPreparing || entries.isEmpty()) return;
        // Immutable copy, so later selection changes cannot affect what the worker prepares.
        List<FileEntry> snapshot = Collections.unmodifiableList(new ArrayList<>(entries));
        // Frees output left over from an earlier preparation before starting a new one.
        releasePreparedSelection();
        FolderPreparationOutcome stale = retained.folderOutcome;
        if (stale != null && stale.prepared != null) stale.prepared.release();
        retained.folderOutcome = null;
        // The new generation ties the worker's cancel check and its posted result to this run.
        long generation = ++retained.folderPreparationGeneration;
        retained.folderPreparing = true;
        retained.folderProgressDone = 0;
        retained.folderProgressTotal = 0;
        retained.folderProgressName = "";
        // The dialog starts with the first directory's name until the worker reports progress.
        for (FileEntry entry : snapshot) {
            if (entry.kind == FileEntry.Kind.DIRECTORY) {
                retained.folderProgressName = entry.name;
                break;
            }
        }
        showFolderPreparationDialog();
        updateSelection();
        // The worker lambda captures the ViewModel and cache directory instead of the activity, so
        // it keeps working and delivers its result after rotation.
        PickerState model = retained;
        File cacheDirectory = getCacheDir();
        model.folderPreparationTask = model.folderWorker.submit(() -> {
            FolderSelectionPreparer.Prepared prepared = null;
            FolderSelectionPreparer.Failure failure = null;
            try {
                // The progress callback writes the volatile fields for the poll to read; the
                // cancel supplier stops the work on interruption or once the generation has moved
                // on.
                prepared = FolderSelectionPreparer.prepare(snapshot, cacheDirectory,
                        (name, done, total) -> {
                            model.folderProgressName = name;
                            model.folderProgressDone = done;
                            model.folderProgressTotal = total;
                        }, () -> Thread.currentThread().isInterrupted()
                                || model.folderPreparationGeneration != generation);
            } catch (FolderSelectionPreparer.Failure error) {
                failure = error;
            }
            FolderPreparationOutcome outcome =
                    new FolderPreparationOutcome(generation, prepared, failure);
            // Posts through the model's own handler so the result lands even if this activity is
            // gone; a stale result frees its prepared data instead of publishing it.
            model.folderMain.post(() -> {
                if (model.folderPreparationGeneration != generation) {
                    if (outcome.prepared != null) outcome.prepared.release();
                    return;
                }
                model.folderOutcome = outcome;
                model.folderPreparing = false;
                model.folderPreparationTask = null;
            });
        });
        // The main-thread poll, not the posted result, drives the dialog and consumes the outcome.
        scheduleFolderPreparationPoll();
    }

    /**
     * Removing before posting keeps at most one poll pending; nothing is posted while stopped or
     * finishing.
     */
    private void scheduleFolderPreparationPoll() {
        main.removeCallbacks(folderPreparationPoll);
        if (activityStarted && !isFinishing() && !isDestroyed()) {
            main.postDelayed(folderPreparationPoll, FOLDER_PREPARATION_POLL_MS);
        }
    }

    /**
     * While preparation runs it keeps the dialog current and reschedules; once done it hides the
     * dialog and consumes the outcome exactly once.
     */
    private void pollFolderPreparation() {
        if (!activityStarted || isFinishing() || isDestroyed()) return;
        if (retained.folderPreparing) {
            showFolderPreparationDialog();
            updateFolderPreparationDialog();
            scheduleFolderPreparationPoll();
            return;
        }
        hideFolderPreparationDialog();
        FolderPreparationOutcome outcome = retained.folderOutcome;
        // An outcome from an older generation is left alone.
        if (outcome == null || outcome.generation != retained.folderPreparationGeneration) return;
        retained.folderOutcome = null;
        // Both failure kinds are recorded; only a failure other than CANCELLED shows a toast.
        if (outcome.failure != null) {
            boolean cancelled = outcome.failure.code
                    == FolderSelectionPreparer.FailureCode.CANCELLED;
            TransferAnalytics.record(this, TransferAnalytics.Event.SELECTION_RESULT,
                    "folder_prepare", cancelled ? "cancelled" : "failed",
                    TransferAnalytics.code(outcome.failure.code), null);
            if (outcome.failure.code != FolderSelectionPreparer.FailureCode.CANCELLED) {
                toast(R.string.sl_picker_folder_zip_failed);
            }
            updateSelection();
            return;
        }
        // Empty output, or output that dispatch does not accept, is freed immediately and the send
        // stops.
        if (outcome.prepared == null || outcome.prepared.entries.isEmpty()
                || !dispatch.begin(outcome.prepared.entries)) {
            if (outcome.prepared != null) outcome.prepared.release();
            updateSelection();
            return;
        }
        // The accepted output stays owned by the ViewModel until the transfer returns or the send
        // is rejected.
        retained.preparedSelection = outcome.prepared;
        TransferAnalytics.record(this, TransferAnalytics.Event.SELECTION_RESULT,
                "folder_prepare", "accepted", null, outcome.prepared.entries.size());
        updateSelection();
        validatePendingSend();
    }

    /**
     * Stops any preparation and frees its output; userInitiated adds the analytics event and
     * toast. The generation is bumped first so a result still queued for the main thread frees
     * itself.
     */
    private void cancelFolderPreparation(boolean userInitiated) {
        if (userInitiated && retained.folderPreparing) {
            TransferAnalytics.record(this, TransferAnalytics.Event.SELECTION_RESULT,
                    "folder_prepare", "cancelled", null, null);
        }
        retained.folderPreparationGeneration++;
        retained.folderPreparing = false;
        retained.folderProgressDone = 0;
        retained.folderProgressTotal = 0;
        retained.folderProgressName = "";
        Future<?> task = retained.folderPreparationTask;
        retained.folderPreparationTask = null;
        if (task != null) task.cancel(true);
        FolderPreparationOutcome outcome = retained.folderOutcome;
        retained.folderOutcome = null;
        if (outcome != null && outcome.prepared != null) outcome.prepared.release();
        hideFolderPreparationDialog();
        updateSelection();
        if (userInitiated && activityStarted && !isFinishing()) {
            toast(R.string.sl_picker_folder_zip_cancelled);
        }
    }

    /**
     * Non-cancelable, so the only way out is the Cancel button, which runs
     * cancelFolderPreparation.
     */
    private void showFolderPreparationDialog() {
        if (!activityStarted || isFinishing() || isDestroyed()) return;
        if (folderPreparationDialog != null && folderPreparationDialog.isShowing()) {
            updateFolderPreparationDialog();
            return;
        }
        View view = LayoutInflater.from(this)
                .inflate(R.layout.sl_picker_folder_zip_dialog, null, false);
        folderPreparationProgress = view.findViewById(R.id.sl_picker_folder_zip_progress);
        folderPreparationDetail = view.findViewById(R.id.sl_picker_folder_zip_detail);
        view.findViewById(R.id.sl_picker_folder_zip_cancel)
                .setOnClickListener(ignored -> cancelFolderPreparation(true));
        folderPreparationDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();
        folderPreparationDialog.show();
        updateFolderPreparationDialog();
    }

    /**
     * With no total yet it shows an indeterminate bar and the scanning text; otherwise a
     * determinate bar. Example: done 12 of 40 shows 12/40; a done count of 45 against 40 is
     * clamped to 40.
     */
    private void updateFolderPreparationDialog() {
        AlertDialog dialog = folderPreparationDialog;
        if (dialog == null || !dialog.isShowing()) return;
        int total = retained.folderProgressTotal;
        int completed = retained.folderProgressDone;
        if (total <= 0) {
            folderPreparationProgress.setIndeterminate(true);
            folderPreparationDetail.setText(getString(R.string.sl_picker_folder_zip_scanning,
                    retained.folderProgressName));
            return;
        }
        folderPreparationProgress.setIndeterminate(false);
        folderPreparationProgress.setMax(total);
        folderPreparationProgress.setProgress(Math.min(completed, total));
        folderPreparationDetail.setText(getString(R.string.sl_picker_folder_zip_progress,
                retained.folderProgressName, completed, total));
    }

    /**
     * Nulls the references before dismissing so later updates see no dialog.
     */
    private void hideFolderPreparationDialog() {
        AlertDialog dialog = folderPreparationDialog;
        folderPreparationDialog = null;
        folderPreparationProgress = null;
        folderPreparationDetail = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private void releasePreparedSelection() {
        FolderSelectionPreparer.Prepared prepared = retained.preparedSelection;
        retained.preparedSelection = null;
        if (prepared != null) prepared.release();
    }

    /**
     * Hands the release action to the caller and clears the field, so this activity no longer
     * releases the prepared output itself.
     */
    private Runnable takePreparedSelectionRelease() {
        FolderSelectionPreparer.Prepared prepared = retained.preparedSelection;
        retained.preparedSelection = null;
        return prepared == null ? null : prepared.releaseAction();
    }

    /**
     * Validates the ticket dispatch has pending and routes it; it runs only while started, not
     * restoring and with no ticket already claimed. A null claim means nothing is pending.
     */
    private void validatePendingSend() {
        if (!activityStarted || restoringSelection || validation != null) return;
        SendDispatch.Validation ticket = dispatch.claimValidation();
        if (ticket == null) return;
        validation = ticket;
        if (webShare) {
            // A connection-only web ticket is validated synchronously and handed over at once.
            if (ticket.connectionOnly) {
                validation = null;
                openWebTransfer(WebPickerDispatch.validate(ticket));
                return;
            }
            // A web file selection is validated on the discovery pool; the result is dropped if
            // the activity stopped or dispatch moved to another ticket.
            discovery.execute(() -> {
                WebPickerDispatch.ValidatedSelection checked = WebPickerDispatch.validate(ticket);
                runOnUiThread(() -> {
                    if (!activityStarted || isFinishing() || isDestroyed()
                            || !dispatch.isCurrent(ticket)) {
                        return;
                    }
                    validation = null;
                    openWebTransfer(checked);
                });
            });
            return;
        }
        // Connection only: open the transfer screen when a session is already connected, otherwise
        // open the connection screen, unless this ticket is already returning from it, which
        // counts as failure.
        if (ticket.connectionOnly) {
            validation = null;
            TransferSession session = runtime.session();
            if (session != null && session.getState() == TransferSession.State.CONNECTED) {
                Intent intent = TransferActivity.forSession(this, session);
                ComponentName target = intent.resolveActivity(getPackageManager());
                if (target == null) {
                    dispatch.reject(ticket);
                    toast(R.string.picker_connection_unavailable);
                } else if (dispatch.consumeConnectionOnly(ticket)) {
                    try {
                        startActivityForResult(intent, REQUEST_TRANSFER);
                    } catch (ActivityNotFoundException error) {
                        // A failed launch returns dispatch from its transfer state so a new send
                        // can start.
                        dispatch.transferReturned();
                        toast(R.string.picker_connection_unavailable);
                    }
                }
            } else if (!ticket.returningFromConnection) {
                openConnection(ticket);
            } else {
                dispatch.reject(ticket);
                toast(R.string.picker_connection_unavailable);
            }
            updateSelection();
            return;
        }
        // Checks on the discovery pool that every entry can be read, stopping at the first
        // unreadable entry or on interruption.
        discovery.execute(() -> {
            boolean readable = true;
            for (FileEntry entry : ticket.entries) {
                if (Thread.currentThread().isInterrupted() || !entry.isReadableSource()) {
                    readable = false;
                    break;
                }
            }
            boolean ready = readable;
            runOnUiThread(() -> {
                // Ignores results for a stopped activity or for a ticket dispatch no longer
                // considers current.
                if (!activityStarted || isFinishing() || isDestroyed() || !dispatch.isCurrent(ticket)) {
                    return;
                }
                validation = null;
                TransferAnalytics.record(this, TransferAnalytics.Event.SELECTION_RESULT,
                        "validate", ready ? "accepted" : "failed",
                        ready ? null : "source_unavailable",
                        ticket.entries.size());
                // An unreadable selection is rejected, its prepared output freed, and the lock
                // lifted.
                if (!ready) {
                    dispatch.reject(ticket);
                    releasePreparedSelection();
                    updateSelection();
                    toast(R.string.picker_unreadable_selection);
                    return;
                }
                TransferSession session = runtime.session();
                if (session != null && session.getState() == TransferSession.State.CONNECTED) {
                    Intent intent = TransferActivity.forSession(this, session);
                    ComponentName target = intent.resolveActivity(getPackageManager());
                    if (target == null) {
                        dispatch.reject(ticket);
                        releasePreparedSelection();
                        toast(R.string.picker_connection_unavailable);
                    } else {
                        // A null result means the ticket was no longer current, so nothing is
                        // sent.
                        List<FileEntry> consumed = dispatch.consume(ticket);
                        if (consumed == null) return;
                        // The runtime gets the entries and starts sending before TransferActivity
                        // opens to show progress.
                        runtime.setSelectedEntries(consumed);
                        runtime.sendSelected();
                        try {
                            startActivityForResult(intent, REQUEST_TRANSFER);
                        } catch (ActivityNotFoundException error) {
                            dispatch.transferReturned();
                            releasePreparedSelection();
                            toast(R.string.picker_connection_unavailable);
                        }
                    }
                } else if (!ticket.returningFromConnection) {
                    // Without a connected session the entries go to the connection screen, and
                    // validation runs again after it returns.
                    openConnection(ticket);
                } else {
                    dispatch.reject(ticket);
                    toast(R.string.picker_connection_unavailable);
                }
                updateSelection();
            });
        });
    }

    /**
     * Hands a validated web selection to WebTransferActivity through a draft stored in
     * WebSharePreparationSession, then closes the picker. Each failure path returns dispatch to
     * idle and frees or discards the prepared output.
     */
    private void openWebTransfer(WebPickerDispatch.ValidatedSelection checked) {
        // Connection-only tickets carry no entries, so only file selections are recorded.
        if (!checked.ticket.connectionOnly) {
            TransferAnalytics.record(this, TransferAnalytics.Event.SELECTION_RESULT,
                    "validate", checked.readable ? "accepted" : "failed",
                    checked.readable ? null : "source_unavailable",
                    checked.ticket.entries.size());
        }
        // A null result means nothing is sent; the unreadable toast appears only when validation
        // found unreadable files.
        List<FileEntry> consumed = WebPickerDispatch.consume(dispatch, checked);
        if (consumed == null) {
            if (!checked.readable) toast(R.string.picker_unreadable_selection);
            releasePreparedSelection();
            updateSelection();
            return;
        }
        WebSharePreparationSession web = WebSharePreparationSession.get(this);
        // The token from the launching intent must still name a live browser connection.
        String token = getIntent().getStringExtra("com.share.anyshare.it.extra.WEB_CONNECTION");
        if (!web.isBrowserConnection(token)) {
            dispatch.transferReturned();
            releasePreparedSelection();
            toast(R.string.picker_connection_unavailable);
            updateSelection();
            return;
        }
        Intent intent = new Intent(this, WebTransferActivity.class)
                .putExtra("action_", "ok")
                .putExtra("entry", getIntent().getBooleanExtra("entry", false))
                .putExtra("com.share.anyshare.it.extra.WEB_CONNECTION", token)
                .putExtra(EXTRA_TYPE, getIntent().getIntExtra(EXTRA_TYPE, 0));
        if (intent.resolveActivity(getPackageManager()) == null) {
            dispatch.transferReturned();
            releasePreparedSelection();
            toast(R.string.navigation_unavailable);
            updateSelection();
            return;
        }
        // The draft takes over the prepared output's release action, so the web session frees it
        // from here on.
        WebSelectionDraft draft =
                new WebSelectionDraft(consumed, takePreparedSelectionRelease());
        if (!web.replaceSelectionDraft(draft)) {
            web.discardSelectionDraft(draft);
            dispatch.transferReturned();
            toast(R.string.navigation_unavailable);
            updateSelection();
            return;
        }
        // Order matters: arm the selection, start the screen, acknowledge the request, then finish
        // the picker; if the launch fails the draft is discarded and dispatch reset.
        web.armSelection();
        try {
            startActivity(intent);
            web.acknowledgeTransferRequest(token);
            finish();
        } catch (ActivityNotFoundException error) {
            web.discardSelectionDraft(draft);
            dispatch.transferReturned();
            toast(R.string.navigation_unavailable);
        }
        updateSelection();
    }

    /**
     * Opens sender preparation for a ticket. A connection-only ticket is rejected here if a
     * session is already connected, and nothing happens unless dispatch moves into waiting for a
     * connection.
     */
    private void openConnection(SendDispatch.Validation ticket) {
        if (dispatch.rejectConnectionOnlyIfConnected(ticket, hasConnectedSession())) {
            return;
        }
        if (!dispatch.awaitConnection(ticket)) return;
        // The runtime learns the entries now, so the preparation screen can send them once
        // connected.
        if (!ticket.connectionOnly) runtime.setSelectedEntries(ticket.entries);
        // The entries travel as an issued token instead of intent data; a failed launch revokes it
        // and reports the connection as failed.
        String selectionToken = SenderSelectionTicket.issue(ticket.entries);
        Intent intent = connectionIntent(this, selectionToken);
        try {
            startActivityForResult(intent, REQUEST_CONNECTION);
        } catch (ActivityNotFoundException error) {
            SenderSelectionTicket.revoke(selectionToken);
            dispatch.connectionResult(false);
            releasePreparedSelection();
            toast(R.string.picker_connection_unavailable);
        }
    }

    /**
     * Builds the intent that opens sender preparation for the given selection ticket.
     */
    static Intent connectionIntent(Context context, String selectionToken) {
        return new Intent(context, SendPreparationActivity.class)
                .putExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET", selectionToken);
    }

    /**
     * True only when the runtime has a session in the CONNECTED state.
     */
    private boolean hasConnectedSession() {
        TransferSession session = runtime.session();
        return session != null && session.getState() == TransferSession.State.CONNECTED;
    }

    private static List<File> sources(List<FileEntry> entries) {
        List<File> files = new ArrayList<>();
        for (FileEntry entry : entries) files.add(entry.file);
        return files;
    }

    /**
     * Connection results go to dispatch, which decides whether a send is still pending; a transfer
     * return frees prepared output; a search may ask to send straight away.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONNECTION) {
            dispatch.connectionResult(resultCode == RESULT_OK);
            // Prepared output is freed only once dispatch is no longer busy, so a send that
            // continues keeps it.
            if (!dispatch.isBusy()) releasePreparedSelection();
            // Retries validation so a ticket still pending after the connection result moves on.
            updateSelection(); validatePendingSend();
        } else if (requestCode == REQUEST_TRANSFER) {
            dispatch.transferReturned();
            releasePreparedSelection();
            updateSelection();
        } else if (requestCode == REQUEST_SEARCH) {
            updateSelection();
            // Search reports the send request through the "search_send" extra; beginSend then uses
            // the selection as it now stands.
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("search_send", false)) beginSend();
        }
    }

    /**
     * Ends the in-flight request; a grant requires a granted result and a fresh isGranted check, a
     * denial raises the counter that drives the settings fallback, and the Apps page reloads if it
     * exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_INSTALLED_APPS_PERMISSION) return;
        installedAppsPermissionRequestInFlight = false;
        installedAppsPermissionGranted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && InstalledAppsPermission.isGranted(this);
        if (installedAppsPermissionGranted) installedAppsPermissionDenialCount = 0;
        else installedAppsPermissionDenialCount++;
        installedAppsPermissionPromptShown = true;
        Page page = pages[APPS];
        if (page != null) {
            installedAppsPermissionDenied = !installedAppsPermissionGranted
                    && InstalledAppsPermission.requiresRequest(this);
            page.loaded = false;
            load(page);
        }
    }

    /**
     * After rotation the retained preparation may still be running or have an unconsumed outcome,
     * so the dialog and polling resume; a pending ticket is then validated.
     */
    @Override protected void onStart() {
        super.onStart();
        activityStarted = true;
        if (retained.folderPreparing) {
            showFolderPreparationDialog();
            scheduleFolderPreparationPoll();
        } else if (retained.folderOutcome != null) {
            scheduleFolderPreparationPoll();
        }
        validatePendingSend();
    }

    @Override protected void onResume() {
        super.onResume();
        // Guard for a call before onCreate has set up the repository and pager.
        if (repository == null || pager == null) return;
        refreshInstalledAppsAfterPermissionChange();
        Page page = pages[PickerNavigation.tabAt(pager.getCurrentItem())];
        // A page that failed with access denied reloads when shared storage access is now
        // available, for example after returning from settings.
        if (page != null && page.result != null && page.result.problem == FileRepository.Problem.ACCESS_DENIED
                && repository.hasSharedStorageAccess()) {
            reload(page);
        }
    }

    /**
     * Stops polling and returns the claimed ticket to dispatch; results of background checks still
     * running are dropped because activityStarted is now false.
     */
    @Override protected void onStop() {
        activityStarted = false;
        main.removeCallbacks(folderPreparationPoll);
        dispatch.releaseValidation(validation);
        validation = null;
        super.onStop();
    }

    /**
     * The Files tab steps back through directories and categories as PickerNavigation decides; any
     * other result finishes the activity.
     */
    private void handleBack() {
        Page page = pages[PickerNavigation.tabAt(pager.getCurrentItem())];
        if (page == null) { finish(); return; }
        boolean atRoot = page.directory != null && page.directory.equals(repository.root());
        PickerNavigation.BackAction action = PickerNavigation.backAction(page.tab,
                page.category != null, page.directory != null, atRoot);
        if (action == PickerNavigation.BackAction.FILES_OVERVIEW) openOverview(page);
        else if (action == PickerNavigation.BackAction.FILES_PARENT) {
            // A directory without a parent falls back to the overview.
            File parent = page.directory.getParentFile();
            if (parent == null) openOverview(page);
            else openDirectory(page, parent);
        } else {
            finish();
        }
    }

    /**
     * Saves the tab id (not the pager position), permission flags, per-tab sections and expanded
     * groups, the launched-transfer flag, the Files location, and the selection through a snapshot
     * file.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(STATE_TAB, PickerNavigation.tabAt(pager.getCurrentItem()));
        state.putBoolean(STATE_APPS_PERMISSION_PROMPTED, installedAppsPermissionPromptShown);
        state.putBoolean(STATE_APPS_PERMISSION_DENIED, installedAppsPermissionDenied);
        state.putInt(STATE_APPS_PERMISSION_DENIALS, installedAppsPermissionDenialCount);
        state.putBoolean(STATE_APPS_PERMISSION_REQUEST_IN_FLIGHT,
                installedAppsPermissionRequestInFlight);
        Page currentHistory = pages[HISTORY];
        state.putInt(STATE_HISTORY_SECTION, currentHistory == null ? 0 : currentHistory.historySection);
        Page currentVideo = pages[VIDEOS];
        state.putInt(STATE_VIDEO_SECTION, currentVideo == null ? 0 : currentVideo.mediaSection);
        if (currentVideo != null) {
            state.putStringArrayList(STATE_VIDEO_FOLDERS,
                    PickerVideoBrowser.savedExpanded(currentVideo.expandedVideoFolders));
        }
        Page currentPhoto = pages[PHOTOS];
        state.putInt(STATE_PHOTO_SECTION, currentPhoto == null ? 0 : currentPhoto.mediaSection);
        if (currentPhoto != null) {
            state.putStringArrayList(STATE_PHOTO_ALBUMS,
                    new ArrayList<>(currentPhoto.expandedPhotoAlbums));
        }
        Page currentSong = pages[SONGS];
        state.putInt(STATE_SONG_SECTION, currentSong == null ? 0 : currentSong.mediaSection);
        if (currentSong != null) {
            state.putStringArrayList(STATE_SONG_FOLDERS,
                    new ArrayList<>(currentSong.expandedSongFolders));
        }
        // Only the launched stage is saved; onCreate restores it after process recreation.
        state.putBoolean(STATE_TRANSFER_LAUNCHED,
                dispatch.stage() == SendDispatch.Stage.TRANSFER_LAUNCHED);
        Page currentFiles = pages[FILES];
        if (currentFiles != null) {
            if (currentFiles.directory != null) {
                state.putString(STATE_DIRECTORY, currentFiles.directory.getPath());
            }
            if (currentFiles.category != null) {
                state.putString(STATE_CATEGORY, currentFiles.category.name());
            }
        }
        // While a restore is still running, the current selection is incomplete, so the pending
        // restore input is saved instead and nothing is lost.
        if (restoringSelection && retained.selectionToRestore != null) {
            Bundle pending = retained.selectionToRestore;
            if (pending.containsKey(STATE_SELECTION_FILE)) {
                state.putString(STATE_SELECTION_FILE,
                        pending.getString(STATE_SELECTION_FILE));
                state.putBoolean(STATE_SELECTION_FAILED,
                        pending.getBoolean(STATE_SELECTION_FAILED));
            } else if (pending.getBoolean(STATE_SELECTION_FAILED)) {
                // A pending failure is carried forward so the next restore still warns.
                state.putBoolean(STATE_SELECTION_FAILED, true);
            } else {
                // Pending legacy arrays are rewritten into the file format.
                writeSavedSelection(state, legacySelection(pending));
            }
            return;
        }
        // Normal case: capture the current selection and write it to the snapshot file.
        writeSavedSelection(state, PickerSelectionSnapshot.capture(selection.entries()));
    }

    /**
     * Builds a snapshot from the legacy parallel arrays; any of them may be null when the key is
     * absent.
     */
    private static PickerSelectionSnapshot legacySelection(Bundle state) {
        return PickerSelectionSnapshot.from(
                state.getStringArrayList("paths"), state.getStringArrayList("names"),
                state.getLongArray("sizes"), state.getLongArray("modified"),
                state.getStringArrayList("kinds"), state.getStringArrayList("packages"),
                state.getLongArray("installed"));
    }

    /**
     * Restores a saved selection in the background, keeping only readable entries. It locks the
     * selection meanwhile and warns when some entries could not be restored.
     */
    private void restoreSelection(Bundle state) {
        if (state == null) return;
        restoringSelection = true;
        // The shared number lets a newer restore, or onDestroy, make this one's callback return
        // without effect.
        int generation = ++retained.restoreGeneration;
        restoreGeneration = generation;
        discovery.execute(() -> {
            PickerSelectionSnapshot snapshot = readSavedSelection(state);
            PickerSelectionSnapshot.RestoreResult restored = snapshot == null
                    ? null : snapshot.restoreReadable();
            // True when there was something to restore, so a null result counts as a failure
            // rather than an empty selection.
            boolean sourceFailed = state.containsKey(STATE_SELECTION_FILE)
                    || state.getBoolean(STATE_SELECTION_FAILED)
                    || state.getStringArrayList("paths") != null;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing() || generation != retained.restoreGeneration) {
                    return;
                }
                if (restored != null) {
                    for (FileEntry entry : restored.entries) selection.add(entry);
                }
                retained.selectionToRestore = null;
                restoringSelection = false;
                updateSelection();
                // Warns when restore failed outright or returned fewer entries than requested.
                // Example: 5 saved, 3 readable gives 3 != 5, so the toast shows.
                if (restored == null && sourceFailed || restored != null
                        && restored.entries.size() != restored.requestedCount) {
                    toast(R.string.picker_unreadable_selection);
                }
                // A send queued before recreation can proceed now that restore no longer blocks
                // it.
                validatePendingSend();
            });
        });
    }

    /**
     * Writes the snapshot file and stores its token; an empty snapshot deletes any older file
     * instead, and a failed write sets the failure flag next to the token.
     */
    private void writeSavedSelection(Bundle state, PickerSelectionSnapshot snapshot) {
        state.remove(STATE_SELECTION_FILE);
        state.remove(STATE_SELECTION_FAILED);
        if (snapshot == null || snapshot.requestedCount() == 0) {
            // Nothing to save; drop any earlier snapshot file.
            SavedStateFile.delete(selectionStateDirectory(), selectionStateToken);
            return;
        }
        boolean saved = SavedStateFile.publish(selectionStateDirectory(),
                selectionStateToken, output -> PickerSelectionState.write(output, snapshot));
        state.putString(STATE_SELECTION_FILE, selectionStateToken);
        if (!saved) state.putBoolean(STATE_SELECTION_FAILED, true);
    }

    /**
     * Returns null for a recorded failure or any read error, and falls back to the legacy arrays
     * when there is no token.
     */
    private PickerSelectionSnapshot readSavedSelection(Bundle state) {
        if (state.getBoolean(STATE_SELECTION_FAILED)) return null;
        if (!state.containsKey(STATE_SELECTION_FILE)) return legacySelection(state);
        try {
            return SavedStateFile.read(selectionStateDirectory(),
                    state.getString(STATE_SELECTION_FILE), PickerSelectionState::read);
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    private File selectionStateDirectory() {
        return new File(getFilesDir(), SELECTION_STATE_DIRECTORY);
    }

    /**
     * Invalidates UI callbacks and frees resources; cancels preparation, dispatch and the snapshot
     * file only when finishing, since on rotation the ViewModel keeps them for the next instance.
     */
    @Override protected void onDestroy() {
        dismissInstalledAppsPermissionDialog();
        main.removeCallbacks(folderPreparationPoll);
        hideFolderPreparationDialog();
        dispatch.releaseValidation(validation);
        // Invalidates the running restore only if this instance started it, so a newer instance's
        // restore survives.
        if (restoreGeneration == retained.restoreGeneration) retained.restoreGeneration++;
        if (isFinishing()) {
            cancelFolderPreparation(false);
            dispatch.cancel();
            releasePreparedSelection();
            SavedStateFile.delete(selectionStateDirectory(), selectionStateToken);
        }
        SavedStateFile.release(selectionStateDirectory(), selectionStateToken);
        // Bumping every page's generation makes pending load callbacks return without rendering.
        for (Page page : pages) if (page != null) page.generation++;
        if (selectedList != null) selectedList.close();
        discovery.shutdownNow();
        if (icons != null) icons.close();
        super.onDestroy();
    }

    /**
     * Groups songs by parent path, keeping first-seen order. Example: a/x, b/y, a/z give [a: x, z]
     * and [b: y]; files without a parent go under key "".
     */
    private List<SongFolder> songFolders(List<FileEntry> songs) {
        Map<String, List<FileEntry>> groups = new LinkedHashMap<>();
        for (FileEntry song : songs) {
            File parent = song.file.getParentFile();
            String key = parent == null ? "" : parent.getAbsolutePath();
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(song);
        }
        List<SongFolder> folders = new ArrayList<>();
        for (Map.Entry<String, List<FileEntry>> group : groups.entrySet()) {
            folders.add(new SongFolder(group.getKey(), group.getValue()));
        }
        return folders;
    }

    private void bindSongRow(View row, FileEntry entry) {
        icons.bind((ImageView) row.findViewById(R.id.sl_picker_song_icon), entry);
        ((TextView) row.findViewById(R.id.sl_picker_song_name)).setText(entry.name);
        ((TextView) row.findViewById(R.id.sl_picker_song_detail)).setText(songDetail(entry));
        CheckBox check = row.findViewById(R.id.sl_picker_song_select);
        check.setChecked(selection.contains(entry)); check.setEnabled(!selectionLocked());
        check.setContentDescription(entry.name);
        // Toggles, then resyncs the checkbox in case the toggle was refused while locked.
        check.setOnClickListener(view -> { toggle(entry); check.setChecked(selection.contains(entry)); });
        row.setContentDescription(entry.name); row.setOnClickListener(view -> toggle(entry));
    }

    private String songDetail(FileEntry entry) {
        String size = Formatter.formatShortFileSize(this, entry.size);
        // Example: detail "Artist" and size 3.2 MB give "Artist - 3.2 MB"; an empty detail shows
        // only the size.
        return entry.detail.isEmpty() ? size : entry.detail + " - " + size;
    }

    /**
     * Groups photos into albums by parent path the same way songFolders does.
     */
    private List<PhotoAlbum> photoAlbums(List<FileEntry> photos) {
        Map<String, List<FileEntry>> groups = new LinkedHashMap<>();
        for (FileEntry photo : photos) {
            File parent = photo.file.getParentFile();
            String key = parent == null ? "" : parent.getAbsolutePath();
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(photo);
        }
        List<PhotoAlbum> albums = new ArrayList<>();
        for (Map.Entry<String, List<FileEntry>> group : groups.entrySet()) {
            albums.add(new PhotoAlbum(group.getKey(), group.getValue()));
        }
        return albums;
    }

    private void bindPhotoCell(View cell, FileEntry entry) {
        icons.bind((ImageView) cell.findViewById(R.id.sl_picker_photo_thumbnail), entry);
        CheckBox check = cell.findViewById(R.id.sl_picker_photo_select);
        check.setChecked(selection.contains(entry)); check.setEnabled(!selectionLocked());
        check.setContentDescription(entry.name);
        check.setOnClickListener(next -> { toggle(entry); check.setChecked(selection.contains(entry)); });
        cell.setContentDescription(entry.name); cell.setOnClickListener(next -> toggle(entry));
    }

    /**
     * A null, empty or nameless path (such as "/") shows the internal-storage label.
     */
    private String mediaFolderName(String path) {
        if (path == null || path.isEmpty()) return getString(R.string.internal_storage);
        String name = new File(path).getName();
        return name.isEmpty() ? getString(R.string.internal_storage) : name;
    }

    /**
     * Content equality used by the DiffUtil callbacks; rows whose keys match but whose fields
     * differ are rebound.
     */
    private static boolean sameEntry(FileEntry left, FileEntry right) {
        return left.key.equals(right.key) && left.name.equals(right.name)
                && left.kind == right.kind && left.size == right.size
                && left.modified == right.modified
                && Objects.equals(left.packageName, right.packageName)
                && Objects.equals(left.detail, right.detail)
                && left.installedAt == right.installedAt;
    }

    private static boolean sameEntries(List<FileEntry> left, List<FileEntry> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            if (!sameEntry(left.get(index), right.get(index))) return false;
        }
        return true;
    }

    /**
     * Any category not matched above, including LARGE, maps to the large-file resources here and
     * in the two methods below.
     */
    private int categoryTitle(FileRepository.Category category) {
        switch (category) {
            case DOCUMENTS: return R.string.documents;
            case EBOOKS: return R.string.ebook;
            case ARCHIVES: return R.string.catalog_archive;
            default: return R.string.large_file;
        }
    }

    private int categoryIcon(FileRepository.Category category) {
        switch (category) {
            case DOCUMENTS: return R.mipmap.icon_document;
            case EBOOKS: return R.mipmap.icon_rbooks;
            case ARCHIVES: return R.mipmap.icon_archives;
            default: return R.mipmap.icon_large_files;
        }
    }

    private int categoryDescription(FileRepository.Category category) {
        switch (category) {
            case DOCUMENTS: return R.string.picker_document_types;
            case EBOOKS: return R.string.picker_ebook_types;
            case ARCHIVES: return R.string.picker_archive_types;
            default: return R.string.picker_large_description;
        }
    }

    /**
     * Maps a category problem to its message; NONE falls back to the category description.
     */
    private int problemMessage(
            FileRepository.Problem problem, int fallback) {
        if (problem == FileRepository.Problem.ACCESS_DENIED) {
            return R.string._sd_permission;
        }
        if (problem == FileRepository.Problem.READ_FAILED) {
            return R.string.picker_read_failed;
        }
        if (problem == FileRepository.Problem.PARTIAL_ACCESS) {
            return R.string.picker_partial_access;
        }
        return fallback;
    }

    /**
     * Example: at density 2.75, dp(8) = round(22.0) = 22 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void toast(int text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Holds one tab's views, adapters, load state and navigation state; it stays in pages after
     * its view leaves the pager, so this state survives paging.
     */
    private final class Page {
        final int tab;
        final View root;
        final RecyclerView list;
        final View empty;
        final View progress;
        android.widget.TextView emptyAction;
        PickerHistoryAdapter historyAdapter;
        MediaAdapter mediaAdapter;
        PhotoAdapter photoAdapter;
        PhotoAlbumAdapter photoAlbumAdapter;
        SongAdapter songAdapter;
        FilesAdapter filesAdapter;
        /**
         * Created for every tab; the tab-specific adapters below are created only for the tabs
         * that use them, so other code checks them for null.
         */
        final RowAdapter adapter;
        View mediaHeader;
        TextView mediaTitle;
        CheckBox mediaSelectAll;
        TabGroup historyTabs;
        TabGroup mediaTabs;
        /**
         * Current background load, cancelled when a newer load starts.
         */
        Future<?> task;
        boolean loaded;
        boolean loading;
        /**
         * Incremented by every load, openOverview and onDestroy; a callback carrying an older
         * number is ignored.
         */
        int generation;
        FileRepository.Result result;
        /**
         * Cached overview result and per-category results, filled only by an overview load.
         */
        FileRepository.Result overview;
        Map<FileRepository.Category, FileRepository.Result> categoryResults = new EnumMap<>(FileRepository.Category.class);
        int historySection;
        int mediaSection;
        File directory;
        FileRepository.Category category;
        List<PickerHistoryModel.Item> historyItems = Collections.emptyList();
        List<FileEntry> mediaEntries = Collections.emptyList();
        final Set<String> expandedVideoFolders = new LinkedHashSet<>();
        final Set<String> expandedPhotoAlbums = new LinkedHashSet<>();
        final Set<String> expandedSongFolders = new LinkedHashSet<>();

        Page(int tab, View root, View content) {
            this.tab = tab; this.root = root;
            list = content.findViewById(R.id.recyclerview);
            empty = content.findViewById(R.id.empty_layout);
            progress = content.findViewById(R.id.progress);
            // May be null when the layout has no action button; empty() checks for that.
            emptyAction = content.findViewById(R.id.sl_picker_video_state_action);
            adapter = new RowAdapter(this);
            // Segment tabs are looked up for media tabs and Files; styleSegmentTabs accepts null
            // when a layout lacks them.
            if (tab == VIDEOS || tab == PHOTOS || tab == SONGS || tab == FILES) {
                mediaTabs = content.findViewById(R.id.sl_picker_media_tabs);
                styleSegmentTabs(mediaTabs);
            }
            if (tab == VIDEOS || tab == PHOTOS || tab == SONGS || tab == FILES || tab == APPS) {
                mediaHeader = content.findViewById(R.id.sl_picker_media_header);
                mediaSelectAll = content.findViewById(R.id.sl_picker_media_select_all);
                mediaTitle = content.findViewById(R.id.sl_picker_media_title);
            }
            if (tab == HISTORY) {
                historyTabs = content.findViewById(R.id.sl_picker_history_tabs);
                styleSegmentTabs(historyTabs);
                historyAdapter = new PickerHistoryAdapter(FilePickerActivity.this,
                        selection, icons, new PickerHistoryAdapter.Host() {
                    @Override public boolean isSelectionLocked() {
                        return selectionLocked();
                    }
                    @Override public void onSelectionChanged() { updateSelection(); }
                    @Override public void onUnavailableSelected() {
                        toast(R.string.sl_picker_history_file_unavailable);
                    }
                });
            }
            if (tab == VIDEOS) mediaAdapter = new MediaAdapter(this);
            else if (tab == PHOTOS) {
                photoAdapter = new PhotoAdapter();
                photoAlbumAdapter = new PhotoAlbumAdapter(this);
            } else if (tab == SONGS) {
                songAdapter = new SongAdapter(this);
            } else if (tab == FILES || tab == APPS) filesAdapter = new FilesAdapter(this);
        }
    }

    private static final class PhotoAlbum {
        final String path; final List<FileEntry> entries;
        PhotoAlbum(String path, List<FileEntry> entries) { this.path = path; this.entries = entries; }
    }

    private static final class SongFolder {
        final String path; final List<FileEntry> entries;
        SongFolder(String path, List<FileEntry> entries) { this.path = path; this.entries = entries; }
    }

    /**
     * Entry rows always count as expanded; only folder rows use the flag.
     */
    private static final class SongRow {
        final SongFolder folder; final FileEntry entry; final boolean expanded;
        private SongRow(SongFolder folder, FileEntry entry, boolean expanded) {
            this.folder = folder; this.entry = entry; this.expanded = expanded;
        }
        static SongRow folder(SongFolder folder, boolean expanded) {
            return new SongRow(folder, null, expanded);
        }
        static SongRow entry(FileEntry entry) { return new SongRow(null, entry, true); }
    }

    private static final class PhotoAlbumRow {
        final PhotoAlbum album; final FileEntry entry; final boolean expanded;
        private PhotoAlbumRow(PhotoAlbum album, FileEntry entry, boolean expanded) {
            this.album = album; this.entry = entry; this.expanded = expanded;
        }
        static PhotoAlbumRow album(PhotoAlbum album, boolean expanded) {
            return new PhotoAlbumRow(album, null, expanded);
        }
        static PhotoAlbumRow entry(PhotoAlbum album, FileEntry entry) {
            return new PhotoAlbumRow(album, entry, true);
        }
    }

    /**
     * Result of one preparation run, tagged with its generation; pollFolderPreparation checks
     * failure first, then prepared.
     */
    private static final class FolderPreparationOutcome {
        final long generation;
        final FolderSelectionPreparer.Prepared prepared;
        final FolderSelectionPreparer.Failure failure;

        FolderPreparationOutcome(long generation, FolderSelectionPreparer.Prepared prepared,
                FolderSelectionPreparer.Failure failure) {
            this.generation = generation;
            this.prepared = prepared;
            this.failure = failure;
        }
    }

    /**
     * An int field defaults to 0, so rows built by entry() are ENTRY rows without setting the
     * type.
     */
    private static final class Row {
        static final int ENTRY = 0, GROUP = 1, STORAGE = 2, CATEGORY = 3, NOTICE = 4, HEADER = 5;
        int type, count;
        /**
         * The permission flags are only set on notice rows and decide what tapping that notice
         * does.
         */
        boolean checked, locked, permissionRetry, permissionSettings;
        FileEntry entry; List<FileEntry> group; String title;
        FileRepository.Result storage; FileRepository.Category category; FileRepository.Problem categoryProblem;
        static Row entry(FileEntry entry) { Row row = new Row(); row.entry = entry; return row; }
        static Row group(String title, List<FileEntry> entries) {
            Row row = new Row(); row.type = GROUP; row.title = title; row.group = entries; return row;
        }
        static Row storage(FileRepository.Result storage) { Row row = new Row(); row.type = STORAGE; row.storage = storage; return row; }
        static Row category(FileRepository.Category category, int count, FileRepository.Problem problem) {
            Row row = new Row(); row.type = CATEGORY; row.category = category; row.categoryProblem = problem; row.count = count; return row;
        }
        static Row header(String title, int count) {
            Row row = new Row(); row.type = HEADER; row.title = title; row.count = count; return row;
        }
        static Row notice(String title) { Row row = new Row(); row.type = NOTICE; row.title = title; return row; }
        static Row permissionNotice(String title) {
            Row row = notice(title);
            row.permissionRetry = true;
            return row;
        }
        static Row permissionSettings(String title) {
            Row row = notice(title);
            row.permissionSettings = true;
            return row;
        }
    }

    private final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<Row> rows = new ArrayList<>(); final Page page;
        RowAdapter(Page page) { this.page = page; }
        /**
         * Captures check and lock state into the new rows before diffing, so areContentsTheSame
         * sees selection changes as content changes.
         */
        void replace(List<Row> updated) {
            final List<Row> previous = new ArrayList<>(rows);
            for (Row row : updated) captureSelection(row);
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return updated.size(); }
                // Identity: entries by key, categories by enum value, all other rows by title.
                @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                    Row old = previous.get(oldItem), next = updated.get(newItem);
                    if (old.type != next.type) return false;
                    if (old.type == Row.ENTRY) return old.entry.key.equals(next.entry.key);
                    if (old.type == Row.CATEGORY) return old.category == next.category;
                    return Objects.equals(old.title, next.title);
                }
                @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                    Row old = previous.get(oldItem), next = updated.get(newItem);
                    if (old.checked != next.checked || old.locked != next.locked) return false;
                    if (old.type == Row.ENTRY) return sameEntry(old.entry, next.entry);
                    if (old.type == Row.GROUP) return sameEntries(old.group, next.group);
                    if (old.type == Row.STORAGE) {
                        return old.storage.availableBytes == next.storage.availableBytes
                                && old.storage.totalBytes == next.storage.totalBytes;
                    }
                    return old.count == next.count;
                }
            });
            rows.clear(); rows.addAll(updated); diff.dispatchUpdatesTo(this);
        }
        private void captureSelection(Row row) {
            row.checked = row.type == Row.ENTRY ? selection.contains(row.entry)
                    : row.type == Row.GROUP && selection.allSelected(row.group);
            row.locked = selectionLocked();
        }
        /**
         * Re-reads state for entry and group rows and notifies only the positions whose check or
         * lock state changed.
         */
        void selectionChanged() {
            for (int position = 0; position < rows.size(); position++) {
                Row row = rows.get(position);
                if (row.type != Row.ENTRY && row.type != Row.GROUP) continue;
                boolean checked = row.checked, locked = row.locked;
                captureSelection(row);
                if (checked != row.checked || locked != row.locked) notifyItemChanged(position);
            }
        }
        @Override public int getItemCount() { return rows.size(); }
        @Override public int getItemViewType(int position) { return rows.get(position).type; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Picks a layout per row type; ENTRY uses the document list layout.
            int layout = viewType == Row.GROUP || viewType == Row.NOTICE
                    ? R.layout.app_list_sticky_header
                    : viewType == Row.HEADER ? R.layout.doc_type_item
                    : viewType == Row.STORAGE ? R.layout.storage_item_layout
                    : viewType == Row.CATEGORY ? R.layout.doc_item_layout : R.layout.doc_list;
            View row = getLayoutInflater().inflate(layout, parent, false);
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Row row = rows.get(position); View view = holder.itemView;
            if (row.type == Row.HEADER) {
                ((TextView) view.findViewById(R.id.name)).setText(row.title);
                ((TextView) view.findViewById(R.id.count)).setText(getString(
                        R.string.picker_category_count, row.count));
                return;
            }
            if (row.type == Row.GROUP || row.type == Row.NOTICE) {
                ((TextView) view.findViewById(R.id.title)).setText(row.type == Row.GROUP
                        ? row.title + " (" + row.group.size() + ")" : row.title);
                final CheckBox group = view.findViewById(R.id.select);
                group.setVisibility(row.type == Row.GROUP ? View.VISIBLE : View.GONE);
                if (row.type == Row.GROUP) {
                    group.setChecked(row.checked);
                    group.setEnabled(!row.locked);
                    // While locked, a group tap resets the checkbox to the real state instead of
                    // toggling.
                    group.setOnClickListener(next -> {
                        if (selectionLocked()) {
                            group.setChecked(selection.allSelected(row.group)); updateSelection();
                        }
                        else { selection.toggleGroup(row.group); updateSelection(); }
                    });
                }
                return;
            }
            if (row.type == Row.STORAGE) {
                ((ImageView) view.findViewById(R.id.cover)).setImageResource(R.mipmap.icon_internal_storage);
                ((TextView) view.findViewById(R.id.title)).setText(R.string.internal_storage);
                ((TextView) view.findViewById(R.id.available)).setText(getString(R.string.picker_storage_available,
                        getString(R.string.available),
                        Formatter.formatShortFileSize(FilePickerActivity.this, row.storage.availableBytes),
                        Formatter.formatShortFileSize(FilePickerActivity.this, row.storage.totalBytes)));
                ProgressBar progress = view.findViewById(R.id.progress);
                progress.setMax(1000);
                // Used space in per-mille. Example: total 64 GB with 16 GB available gives
                // (48/64)*1000 = 750; a total of 0 or less shows 0.
                progress.setProgress(row.storage.totalBytes <= 0 ? 0
                        : (int) ((row.storage.totalBytes - row.storage.availableBytes) * 1000.0 / row.storage.totalBytes));
                view.setOnClickListener(next -> openDirectory(page, repository.root()));
                return;
            }
            if (row.type == Row.CATEGORY) {
                ((TextView) view.findViewById(R.id.title)).setText(categoryTitle(row.category));
                ((TextView) view.findViewById(R.id.count)).setText(getString(R.string.picker_category_count, row.count));
                ((TextView) view.findViewById(R.id.available))
                        .setText(problemMessage(row.categoryProblem,
                                categoryDescription(row.category)));
                ((ImageView) view.findViewById(R.id.cover)).setImageResource(categoryIcon(row.category));
                view.setOnClickListener(next -> openCategory(page, row.category));
                return;
            }
            final FileEntry entry = row.entry;
            ((TextView) view.findViewById(R.id.name)).setText(entry.name);
            ((TextView) view.findViewById(R.id.size)).setText(entry.kind == FileEntry.Kind.DIRECTORY
                    ? "" : (entry.kind == FileEntry.Kind.APP
                    ? getString(R.string.picker_app_size_mb, entry.size / 1_048_576.0)
                    : Formatter.formatShortFileSize(FilePickerActivity.this, entry.size)));
            icons.bind((ImageView) view.findViewById(R.id.cover), entry);
            CheckBox check = view.findViewById(R.id.select);
            check.setVisibility(View.VISIBLE); check.setChecked(row.checked); check.setEnabled(!row.locked);
            check.setContentDescription(entry.name);
            check.setOnClickListener(next -> { toggle(entry); check.setChecked(selection.contains(entry)); });
            // PickerNavigation decides from the directory flag and selection state whether a tap
            // opens the directory or toggles the entry.
            view.setOnClickListener(next -> {
                PickerNavigation.EntryAction action = PickerNavigation.entryAction(
                        entry.kind == FileEntry.Kind.DIRECTORY, selection.contains(entry));
                if (action == PickerNavigation.EntryAction.OPEN_DIRECTORY) openDirectory(page, entry.file);
                else toggle(entry);
            });
        }
    }

    /**
     * Diffing adapter for Files and Apps rows; unlike RowAdapter it treats any two storage rows as
     * the same item and also compares category problems.
     */
    private final class FilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<Row> rows = new ArrayList<>(); final Page page;
        FilesAdapter(Page page) { this.page = page; }

        void replace(List<Row> updated) {
            final List<Row> previous = new ArrayList<>(rows);
            for (Row row : updated) captureSelection(row);
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return updated.size(); }
                @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                    Row old = previous.get(oldItem), next = updated.get(newItem);
                    if (old.type != next.type) return false;
                    if (old.type == Row.ENTRY) return old.entry.key.equals(next.entry.key);
                    if (old.type == Row.CATEGORY) return old.category == next.category;
                    if (old.type == Row.STORAGE) return true;
                    return Objects.equals(old.title, next.title);
                }
                @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                    Row old = previous.get(oldItem), next = updated.get(newItem);
                    if (old.checked != next.checked || old.locked != next.locked) return false;
                    if (old.type == Row.ENTRY) return sameEntry(old.entry, next.entry);
                    if (old.type == Row.STORAGE) {
                        return old.storage.availableBytes == next.storage.availableBytes
                                && old.storage.totalBytes == next.storage.totalBytes;
                    }
                    if (old.type == Row.CATEGORY) {
                        return old.categoryProblem == next.categoryProblem
                                && old.count == next.count;
                    }
                    return old.count == next.count;
                }
            });
            rows.clear(); rows.addAll(updated); diff.dispatchUpdatesTo(this);
        }

        /**
         * Only entries can be checked here; the lock flag is still captured for every row.
         */
        private void captureSelection(Row row) {
            row.checked = row.type == Row.ENTRY && selection.contains(row.entry);
            row.locked = selectionLocked();
        }

        void selectionChanged() {
            for (int position = 0; position < rows.size(); position++) {
                Row row = rows.get(position);
                if (row.type != Row.ENTRY) continue;
                boolean checked = row.checked, locked = row.locked;
                captureSelection(row);
                if (checked != row.checked || locked != row.locked) notifyItemChanged(position);
            }
        }

        @Override public int getItemCount() { return rows.size(); }
        @Override public int getItemViewType(int position) { return rows.get(position).type; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // App entries use the app layout; notices and headers share the header layout.
            int layout = viewType == Row.STORAGE ? R.layout.sl_picker_files_storage_item
                    : viewType == Row.CATEGORY ? R.layout.sl_picker_files_category_item
                    : viewType == Row.ENTRY
                    ? (page.tab == APPS ? R.layout.sl_picker_apps_item : R.layout.sl_picker_file_item)
                    : R.layout.sl_picker_file_header;
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(layout, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position); View view = holder.itemView;
            if (row.type == Row.STORAGE) {
                ((ImageView) view.findViewById(R.id.sl_picker_files_storage_icon))
                        .setImageResource(R.mipmap.icon_internal_storage);
                ((TextView) view.findViewById(R.id.sl_picker_files_storage_title))
                        .setText(R.string.internal_storage);
                ((TextView) view.findViewById(R.id.sl_picker_files_storage_available))
                        .setText(getString(R.string.picker_storage_available,
                                getString(R.string.available),
                                Formatter.formatShortFileSize(FilePickerActivity.this,
                                        row.storage.availableBytes),
                                Formatter.formatShortFileSize(FilePickerActivity.this,
                                        row.storage.totalBytes)));
                ProgressBar progress =
                        view.findViewById(R.id.sl_picker_files_storage_progress);
                progress.setMax(1000);
                progress.setProgress(row.storage.totalBytes <= 0 ? 0
                        : (int) ((row.storage.totalBytes - row.storage.availableBytes)
                        * 1000.0 / row.storage.totalBytes));
                view.setOnClickListener(next ->
                        openDirectory(page, repository.root()));
                return;
            }
            if (row.type == Row.CATEGORY) {
                ((ImageView) view.findViewById(R.id.sl_picker_files_category_icon))
                        .setImageResource(categoryIcon(row.category));
                ((TextView) view.findViewById(R.id.sl_picker_files_category_title))
                        .setText(categoryTitle(row.category));
                ((TextView) view.findViewById(R.id.sl_picker_files_category_hint))
                        .setText(problemMessage(row.categoryProblem,
                                categoryDescription(row.category)));
                view.setOnClickListener(next -> openCategory(page, row.category));
                return;
            }
            if (row.type == Row.ENTRY) {
                final FileEntry entry = row.entry;
                ((TextView) view.findViewById(R.id.sl_picker_file_name)).setText(entry.name);
                ((TextView) view.findViewById(R.id.sl_picker_file_size)).setText(entry.kind == FileEntry.Kind.DIRECTORY
                        ? "" : (entry.kind == FileEntry.Kind.APP
                        ? getString(R.string.picker_app_size_mb, entry.size / 1_048_576.0)
                        : Formatter.formatShortFileSize(FilePickerActivity.this, entry.size)));
                ImageView icon = view.findViewById(R.id.sl_picker_file_icon);
                icons.bind(icon, entry);
                // Directories get the folder icon set after binding.
                if (entry.kind == FileEntry.Kind.DIRECTORY) {
                    icon.setImageResource(R.drawable.sl_picker_photo_folder_icon);
                }
                CheckBox check = view.findViewById(R.id.sl_picker_file_select);
                check.setVisibility(View.VISIBLE); check.setChecked(row.checked); check.setEnabled(!row.locked);
                check.setContentDescription(entry.name); view.setContentDescription(entry.name);
                check.setOnClickListener(next -> { toggle(entry); check.setChecked(selection.contains(entry)); });
                view.setOnClickListener(next -> {
                    PickerNavigation.EntryAction action = PickerNavigation.entryAction(
                            entry.kind == FileEntry.Kind.DIRECTORY, selection.contains(entry));
                    if (action == PickerNavigation.EntryAction.OPEN_DIRECTORY) openDirectory(page, entry.file);
                    else toggle(entry);
                });
                return;
            }
            ((TextView) view.findViewById(R.id.sl_picker_file_header_title))
                    .setText((row.type == Row.NOTICE ? row.title
                            : row.title + " (" + row.count + ")"));
            // Header rows show title and count; notices show the title alone and are tappable only
            // for the two permission actions.
            boolean permissionRetry = row.type == Row.NOTICE && row.permissionRetry;
            boolean permissionSettings = row.type == Row.NOTICE && row.permissionSettings;
            view.setContentDescription(row.title);
            view.setClickable(permissionRetry || permissionSettings);
            view.setOnClickListener(permissionSettings
                    ? next -> openInstalledAppsSettings()
                    : permissionRetry
                    ? next -> showInstalledAppsPermissionRationale(page) : null);
        }
    }

    private final class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<FileEntry> photos = new ArrayList<>();

        void replace(List<FileEntry> updated) {
            List<FileEntry> previous = new ArrayList<>(photos);
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return updated.size(); }
                @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                    return previous.get(oldItem).key.equals(updated.get(newItem).key);
                }
                @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                    return sameEntry(previous.get(oldItem), updated.get(newItem));
                }
            });
            photos.clear();
            photos.addAll(updated);
            diff.dispatchUpdatesTo(this);
        }

        /**
         * Rebinds every cell, since photo cells read selection state during bind.
         */
        void selectionChanged() { notifyItemRangeChanged(0, photos.size()); }
        @Override public int getItemCount() { return photos.size(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                    R.layout.sl_picker_photo_item, parent, false)) {};
        }

        @Override public void onBindViewHolder(
                RecyclerView.ViewHolder holder, int position) {
            bindPhotoCell(holder.itemView, photos.get(position));
        }
    }

    private final class PhotoAlbumAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<PhotoAlbum> albums = new ArrayList<>();
        final List<PhotoAlbumRow> rows = new ArrayList<>();
        final Page page;
        PhotoAlbumAdapter(Page page) { this.page = page; }

        /**
         * Projects albums into rows: a header per album, followed by its photos when expanded.
         * Example: A with 3 photos expanded and B with 2 collapsed give [A, a1, a2, a3, B].
         */
        void replace(List<PhotoAlbum> updated, Set<String> expanded) {
            List<PhotoAlbum> full = new ArrayList<>(updated);
            List<PhotoAlbumRow> previous = new ArrayList<>(rows);
            List<PhotoAlbumRow> projected = new ArrayList<>();
            for (PhotoAlbum album : full) {
                boolean opened = expanded.contains(album.path);
                projected.add(PhotoAlbumRow.album(album, opened));
                if (opened) {
                    for (FileEntry entry : album.entries) {
                        projected.add(PhotoAlbumRow.entry(album, entry));
                    }
                }
            }
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return projected.size(); }
                @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                    return samePhotoAlbumRow(previous.get(oldItem), projected.get(newItem));
                }
                @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                    PhotoAlbumRow old = previous.get(oldItem);
                    PhotoAlbumRow updated = projected.get(newItem);
                    // Photo rows compare by entry content; header rows by path, photo count and
                    // expanded state.
                    if (old.entry != null && updated.entry != null) {
                        return sameEntry(old.entry, updated.entry);
                    }
                    return old.entry == null && updated.entry == null
                            && Objects.equals(old.album.path, updated.album.path)
                            && old.album.entries.size() == updated.album.entries.size()
                            && old.expanded == updated.expanded;
                }
            });
            albums.clear();
            albums.addAll(full);
            rows.clear();
            rows.addAll(projected);
            diff.dispatchUpdatesTo(this);
        }

        void selectionChanged() {
            notifyItemRangeChanged(0, rows.size());
        }

        @Override public int getItemCount() { return rows.size(); }
        @Override public int getItemViewType(int position) {
            return rows.get(position).entry == null ? 1 : 0;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.sl_picker_photo_album
                    : R.layout.sl_picker_photo_item;
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                    layout, parent, false)) {};
        }

        @Override public void onBindViewHolder(
                RecyclerView.ViewHolder holder, int position) {
            PhotoAlbumRow row = rows.get(position);
            if (row.entry != null) {
                bindPhotoCell(holder.itemView, row.entry);
                return;
            }
            View view = holder.itemView;
            String title = getString(R.string.sl_picker_folder_count,
                    mediaFolderName(row.album.path), row.album.entries.size());
            ((TextView) view.findViewById(R.id.sl_picker_photo_album_title)).setText(title);
            ((ImageView) view.findViewById(R.id.sl_picker_photo_album_expand))
                    .setImageResource(row.expanded ? R.drawable.sl_picker_photo_arrow_down
                            : R.drawable.sl_picker_photo_arrow_right);
            CheckBox check = view.findViewById(R.id.sl_picker_photo_album_select);
            check.setChecked(selection.allSelected(row.album.entries));
            check.setEnabled(!selectionLocked());
            check.setContentDescription(title);
            check.setOnClickListener(next -> {
                if (selectionLocked()) {
                    updateSelection();
                    return;
                }
                selection.toggleGroup(row.album.entries);
                updateSelection();
            });
            view.setContentDescription(title);
            view.setOnClickListener(next -> toggleAlbum(row.album));
        }

        private boolean samePhotoAlbumRow(PhotoAlbumRow left, PhotoAlbumRow right) {
            if (left.entry != null && right.entry != null) {
                return left.entry.key.equals(right.entry.key);
            }
            return left.entry == null && right.entry == null
                    && Objects.equals(left.album.path, right.album.path);
        }

        /**
         * Flips membership in the page's expanded set (the one saved in onSaveInstanceState) and
         * re-projects from the cached albums without regrouping.
         */
        private void toggleAlbum(PhotoAlbum album) {
            if (!page.expandedPhotoAlbums.remove(album.path)) {
                page.expandedPhotoAlbums.add(album.path);
            }
            replace(albums, page.expandedPhotoAlbums);
        }
    }

    private final class SongAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<SongFolder> folders = new ArrayList<>();
        final List<SongRow> rows = new ArrayList<>();
        final Page page;
        SongAdapter(Page page) { this.page = page; }

        /**
         * Folder mode builds folder headers with songs under expanded folders; otherwise one row
         * per song.
         */
        void replace(List<FileEntry> updated, boolean folderMode,
                Set<String> expanded) {
            List<SongFolder> projected = folderMode
                    ? songFolders(updated) : Collections.emptyList();
            List<SongRow> updatedRows = new ArrayList<>();
            if (folderMode) {
                for (SongFolder folder : projected) {
                    boolean opened = expanded.contains(folder.path);
                    updatedRows.add(SongRow.folder(folder, opened));
                    if (opened) {
                        for (FileEntry entry : folder.entries) {
                            updatedRows.add(SongRow.entry(entry));
                        }
                    }
                }
            } else {
                for (FileEntry entry : updated) updatedRows.add(SongRow.entry(entry));
            }
            List<SongRow> previous = new ArrayList<>(rows);
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return updatedRows.size(); }
                @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                    return sameSongRow(previous.get(oldItem), updatedRows.get(newItem));
                }
                @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                    SongRow old = previous.get(oldItem), next = updatedRows.get(newItem);
                    if (old.entry != null && next.entry != null) {
                        return sameEntry(old.entry, next.entry);
                    }
                    return old.entry == null && next.entry == null
                            && Objects.equals(old.folder.path, next.folder.path)
                            && old.folder.entries.size() == next.folder.entries.size()
                            && old.expanded == next.expanded;
                }
            });
            folders.clear();
            folders.addAll(projected);
            rows.clear();
            rows.addAll(updatedRows);
            diff.dispatchUpdatesTo(this);
        }

        void selectionChanged() { notifyItemRangeChanged(0, rows.size()); }

        @Override public int getItemCount() { return rows.size(); }
        @Override public int getItemViewType(int position) {
            return rows.get(position).entry == null ? 1 : 0;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.sl_picker_song_folder
                    : R.layout.sl_picker_song_item;
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                    layout, parent, false)) {};
        }

        @Override public void onBindViewHolder(
                RecyclerView.ViewHolder holder, int position) {
            SongRow row = rows.get(position);
            if (row.entry != null) {
                bindSongRow(holder.itemView, row.entry);
                return;
            }
            View view = holder.itemView;
            String title = getString(R.string.sl_picker_folder_count,
                    mediaFolderName(row.folder.path), row.folder.entries.size());
            ((TextView) view.findViewById(R.id.sl_picker_song_folder_name)).setText(title);
            ((ImageView) view.findViewById(R.id.sl_picker_song_folder_expand))
                    .setImageResource(row.expanded ? R.drawable.sl_picker_photo_arrow_down
                            : R.drawable.sl_picker_photo_arrow_right);
            CheckBox check = view.findViewById(R.id.sl_picker_song_folder_select);
            check.setChecked(selection.allSelected(row.folder.entries));
            check.setEnabled(!selectionLocked());
            check.setContentDescription(title);
            check.setOnClickListener(next -> {
                if (selectionLocked()) {
                    updateSelection();
                    return;
                }
                selection.toggleGroup(row.folder.entries);
                updateSelection();
            });
            view.setContentDescription(title);
            view.setOnClickListener(next -> toggleFolder(row.folder));
        }

        private boolean sameSongRow(SongRow left, SongRow right) {
            if (left.entry != null && right.entry != null) {
                return left.entry.key.equals(right.entry.key);
            }
            return left.entry == null && right.entry == null
                    && Objects.equals(left.folder.path, right.folder.path);
        }

        /**
         * Flips the folder's membership in the expanded set and rebuilds in folder mode from the
         * page's current entries.
         */
        private void toggleFolder(SongFolder folder) {
            if (!page.expandedSongFolders.remove(folder.path)) {
                page.expandedSongFolders.add(folder.path);
            }
            replace(page.mediaEntries, true, page.expandedSongFolders);
        }
    }

    /**
     * Displays rows built by PickerVideoBrowser; view types are 0 for entries, 1 for folders and 2
     * for notices.
     */
    private final class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<PickerVideoBrowser.Row> rows = new ArrayList<>();
        final Page page;
        MediaAdapter(Page page) { this.page = page; }

        void replace(List<PickerVideoBrowser.Row> updated) {
            List<PickerVideoBrowser.Row> previous = new ArrayList<>(rows);
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return updated.size(); }
                @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                    PickerVideoBrowser.Row old = previous.get(oldItem);
                    PickerVideoBrowser.Row next = updated.get(newItem);
                    if (old.kind != next.kind) return false;
                    if (old.kind == PickerVideoBrowser.RowKind.ENTRY) {
                        return old.entry.key.equals(next.entry.key);
                    }
                    if (old.kind == PickerVideoBrowser.RowKind.FOLDER) {
                        return old.folder.path.equals(next.folder.path);
                    }
                    return Objects.equals(old.notice, next.notice);
                }
                @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                    PickerVideoBrowser.Row old = previous.get(oldItem);
                    PickerVideoBrowser.Row next = updated.get(newItem);
                    if (old.kind == PickerVideoBrowser.RowKind.ENTRY) {
                        return sameEntry(old.entry, next.entry);
                    }
                    if (old.kind == PickerVideoBrowser.RowKind.FOLDER) {
                        return old.folder.path.equals(next.folder.path)
                                && old.folder.entries.size() == next.folder.entries.size()
                                && old.expanded == next.expanded;
                    }
                    return Objects.equals(old.notice, next.notice);
                }
            });
            rows.clear();
            rows.addAll(updated);
            diff.dispatchUpdatesTo(this);
        }

        void selectionChanged() { notifyItemRangeChanged(0, rows.size()); }
        @Override public int getItemCount() { return rows.size(); }
        @Override public int getItemViewType(int position) {
            PickerVideoBrowser.RowKind kind = rows.get(position).kind;
            return kind == PickerVideoBrowser.RowKind.FOLDER ? 1
                    : kind == PickerVideoBrowser.RowKind.NOTICE ? 2 : 0;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.sl_picker_media_folder
                    : viewType == 2 ? R.layout.sl_picker_media_notice
                    : R.layout.sl_picker_media_item;
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                    layout, parent, false)) {};
        }

        @Override public void onBindViewHolder(
                RecyclerView.ViewHolder holder, int position) {
            PickerVideoBrowser.Row row = rows.get(position);
            View view = holder.itemView;
            if (row.kind == PickerVideoBrowser.RowKind.NOTICE) {
                ((TextView) view.findViewById(R.id.sl_picker_media_notice_text)).setText(row.notice);
                view.setContentDescription(row.notice);
                return;
            }
            if (row.kind == PickerVideoBrowser.RowKind.FOLDER) {
                String title = getString(R.string.sl_picker_folder_count,
                        mediaFolderName(row.folder.path), row.folder.entries.size());
                ((TextView) view.findViewById(R.id.sl_picker_media_folder_title)).setText(title);
                ((ImageView) view.findViewById(R.id.sl_picker_media_folder_expand))
                        .setImageResource(row.expanded ? R.drawable.sl_picker_photo_arrow_down
                                : R.drawable.sl_picker_photo_arrow_right);
                CheckBox check = view.findViewById(R.id.sl_picker_media_folder_select);
                check.setChecked(selection.allSelected(row.folder.entries));
                check.setEnabled(!selectionLocked());
                check.setContentDescription(title);
                // While locked, a folder checkbox tap only refreshes, resetting it to the real
                // state.
                check.setOnClickListener(next -> {
                    if (selectionLocked()) {
                        updateSelection();
                        return;
                    }
                    selection.toggleGroup(row.folder.entries);
                    updateSelection();
                });
                view.setContentDescription(title);
                view.setOnClickListener(next -> toggleVideoFolder(row.folder.path));
                return;
            }
            FileEntry entry = row.entry;
            ((TextView) view.findViewById(R.id.sl_picker_media_name)).setText(entry.name);
            ((TextView) view.findViewById(R.id.sl_picker_media_size))
                    .setText(Formatter.formatShortFileSize(FilePickerActivity.this, entry.size));
            icons.bind((ImageView) view.findViewById(R.id.sl_picker_media_thumbnail), entry);
            CheckBox check = view.findViewById(R.id.sl_picker_media_select);
            check.setChecked(selection.contains(entry));
            check.setEnabled(!selectionLocked());
            check.setContentDescription(entry.name);
            check.setOnClickListener(next -> { toggle(entry); check.setChecked(selection.contains(entry)); });
            view.setContentDescription(entry.name);
            view.setOnClickListener(next -> toggle(entry));
        }

        /**
         * Flips the folder's membership in the expanded set and re-renders the whole video page so
         * PickerVideoBrowser rebuilds the rows.
         */
        private void toggleVideoFolder(String path) {
            if (!page.expandedVideoFolders.remove(path)) page.expandedVideoFolders.add(path);
            renderVideos(page);
        }
    }

    private final class PickerPages extends PagerAdapter {
        @Override public int getCount() { return 6; }
        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }

        @Override
        public CharSequence getPageTitle(int position) { return getString(TAB_TITLES[PickerNavigation.tabAt(position)]); }

        /**
         * Reuses a cached Page or creates one on first use, and starts loading when it is the
         * current item.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int tab = PickerNavigation.tabAt(position);
            Page page = pages[tab];
            if (page == null) { page = createPage(tab); pages[tab] = page; }
            container.addView(page.root);
            if (position == pager.getCurrentItem()) enterPage(page);
            return page.root;
        }

        /**
         * Only detaches the view; the Page stays in pages so its state and results survive paging.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
