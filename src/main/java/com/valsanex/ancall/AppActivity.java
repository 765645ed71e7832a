/*
 * Builds the whole dialer, contacts, call-protection and account interface in code, with no layout
 * files. Each change to state fields such as tab, page, digits and the selection sets is followed
 * by render(), which replaces the view tree and hands off to one page-building method. realPhone()
 * picks between two modes: on the real package it reads and writes the system contacts and call
 * log and passes most account pages to PlatformPages; otherwise it edits sample data in UiState,
 * saved to the "ui_preview" preferences. Contacts load on one worker thread, and a generation
 * counter throws away stale results. open() and back() move through a page backstack, and
 * onSaveInstanceState and onCreate carry that state across recreation.
 */
package com.valsanex.ancall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class AppActivity extends Activity {
    /**
     * Intent action read by applyDialIntent: it resets the UI to the phone tab with the keypad
     * collapsed and, on the real phone, reloads the system call log.
     */
    static final String ACTION_HISTORY = "com.valsanex.ancall.SHOW_HISTORY";

    /**
     * Opaque ARGB colours shared by every page builder: brand green, page background, main text,
     * secondary text, divider, pale green highlight and destructive red.
     */
    static final int GREEN = 0xFF00A447, BG = 0xFFF5F7F8, INK = 0xFF14191F, MUTED = 0xFF697587,
            LINE = 0xFFE8ECF0, PALE = 0xFFEAF9EF, RED = 0xFFE34444;

    /**
     * root is the vertical container that each render() creates inside a fresh FrameLayout, and
     * page builders append to it; body is the scrolling column last returned by scroll().
     */
    UiState data; LinearLayout root, body, callArea, contactList, callList; ScrollView contactsScroll;
    /**
     * restoreFields holds the input texts saved before recreation; input() prefers them over a
     * field's default value until render() drops them.
     */
    Bundle restoreFields; TextView digitsView, selectionTitle; Toast contactsToast;
    /**
     * contactsBusy blocks a second contact write while one runs on the worker; contactsObserved
     * records whether the content observer is registered, so it is registered and unregistered
     * exactly once per resume/pause cycle.
     */
    LinearLayout contactsIndex; ScrollView rulesScroll, recordsScroll; boolean contactsBusy, contactsObserved,
            editingRecords, editingRules, recordsDeleting; ProtectionAura protectionAura; Bitmap settingsAtlas;
    /**
     * tab is one of the four bottom-navigation labels; an empty page means the tab's root page is
     * shown, and any other page value selects a sub-page in render's switch.
     */
    String tab = "电话", page = "", digits = "", query = "", contactQuery = "", draftVoice = "";
    /**
     * selecting switches the phone or contacts list into multi-select mode; selected then holds
     * call-log ids on the phone tab and contact ids on the contacts tab, since both lists share
     * this set.
     */
    String pendingNumber; boolean selecting, missed, keypad = true, callSearch; final Set<Long> selected = new LinkedHashSet<>();
    /**
     * Selections for the whitelist editor and the protection-record editor are kept as separate
     * sets, because those pages have their own edit modes.
     */
    final Set<String> selectedRules = new LinkedHashSet<>(), selectedRecords = new LinkedHashSet<>();
    /**
     * Records the user whose records the current selection belongs to; recordList clears the
     * selection when a different user's list is shown.
     */
    String recordsSelectionUser = "";
    /**
     * fields maps input keys to the EditTexts built in the current render. render() clears it, and
     * onSaveInstanceState reads it to keep typed text. contactId and historyId use -1 for "none",
     * which the edit form reads as a new contact.
     */
    final Map<String, EditText> fields = new LinkedHashMap<>(); long contactId = -1, historyId = -1;
    String recordId = "", recordUser = "";
    /**
     * backstack holds the pages pushed by open() and popped by back(); groupViews maps each
     * contact group label to its header view so the side index can scroll to it.
     */
    final ArrayDeque<String> backstack = new ArrayDeque<>(); final Map<String, View> groupViews = new HashMap<>();
    /**
     * systemContacts is the last list loaded from the system address book; contactsError holds the
     * message to show when loading failed or permission is missing, and is empty otherwise.
     */
    List<UiState.Contact> systemContacts = new ArrayList<>(); String contactsError = "";
    /**
     * contactsGeneration goes up on each load, on each finished write and in onPause; a background
     * load publishes its result only if the counter still equals the value it captured, so older
     * loads are dropped.
     */
    boolean contactsLoading; int contactsGeneration; final Set<Toast> loadingToasts = new HashSet<>();
    /**
     * One worker thread, so contact loads, contact writes and sample record deletions run one
     * after another and never overlap.
     */
    final ExecutorService contactsWorker = Executors.newSingleThreadExecutor();
    final Handler contactsHandler = new Handler(Looper.getMainLooper());
    final Runnable refreshContacts = this::loadSystemContacts;
    /**
     * Watches the contacts provider while the activity is resumed; callbacks arrive on the main
     * looper through contactsHandler.
     */
    final ContentObserver contactsObserver = new ContentObserver(contactsHandler) {
        @Override public void onChange(boolean self) {
            // Removing the pending refresh before posting a new one collapses a burst of change
            // notifications into a single reload 200 ms after the last one.
            contactsHandler.removeCallbacks(refreshContacts); contactsHandler.postDelayed(refreshContacts, 200);
        }
    };

    /**
     * On the real phone the list comes from the system address book; in the sample build it comes
     * from the editable UiState data.
     */
    List<UiState.Contact> contacts() { return realPhone() ? systemContacts : data.contacts; }
    List<UiState.Contact> searchContacts(String value) { return UiState.search(contacts(), value); }
    /**
     * Read permission is always required; write permission is checked only when write is true.
     */
    boolean contactPermission(boolean write) {
        return checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && (!write || checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Returns true when the caller may go on at once. Otherwise it asks for read and write contact
     * permissions under request code 23 and returns false, and the caller must stop; the result
     * handler reloads contacts.
     */
    boolean requestContacts(boolean write) {
        if (!realPhone() || contactPermission(write)) return true;
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 23);
        return false;
    }
    /**
     * Starts an asynchronous reload of the system contacts, and on the UI thread publishes the
     * list, the error and the loading flag, then redraws whatever part of the UI shows contacts.
     */
    void loadSystemContacts() {
        if (!realPhone() || isDestroyed()) return;
        // Any earlier loading toast is cancelled first, so only one "reading contacts" toast is on
        // screen at a time.
        finishLoading(contactsToast); contactsToast = null;
        int generation = ++contactsGeneration;
        // Without read permission the list is emptied at once and the error text explains why; no
        // worker job and no observer registration happen.
        if (!contactPermission(false)) {
            systemContacts.clear(); contactsError = "需要通讯录权限"; contactsLoading = false; return;
        }
        // The observer is registered on the first load after each resume; onPause unregisters it
        // and resets the flag.
        if (!contactsObserved) {
            getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, contactsObserver);
            contactsObserved = true;
        }
        // The toast is copied into a local so the completion can cancel this exact toast even if
        // contactsToast has been replaced by then.
        contactsLoading = true; contactsToast = loadingToast("正在读取联系人…"); Toast toast = contactsToast;
        contactsWorker.execute(() -> {
            List<UiState.Contact> loaded; String error;
            // Any exception from the query becomes a null list plus an error message, which the UI
            // thread turns into an empty list and a toast.
            try { loaded = SystemContacts.load(getContentResolver()); error = ""; }
            catch (Exception exception) { loaded = null; error = "无法读取系统通讯录"; }
            // Copied into effectively final locals because the nested lambda cannot capture the
            // reassigned loaded and error variables.
            List<UiState.Contact> result = loaded; String message = error;
            runOnUiThread(() -> {
                finishLoading(toast);
                // The toast is cancelled before the stale check, so a superseded load still
                // removes its own toast.
                if (isDestroyed() || generation != contactsGeneration) return;
                contactsLoading = false; contactsError = message;
                systemContacts = result == null ? new ArrayList<>() : result;
                if (!message.isEmpty()) toast(message);
                // Drops selections whose contact no longer exists in the system list, so the
                // selection count only covers contacts that can still be deleted. Only on the contacts
                // tab does the selection hold contact ids; elsewhere it holds call-log ids.
                if (tab.equals("联系人")) selected.retainAll(systemContacts.stream().map(contact -> contact.id).collect(Collectors.toSet()));
                // && binds tighter than ||, so the last branch is: contact detail page, or edit
                // form not yet built (fields empty), or phone/contacts root page. An edit form
                // that already has inputs is not rebuilt, so the user's typing survives a reload.
                if (this instanceof CallActivity) render();
                else if (page.isEmpty() && tab.equals("联系人") && contactList != null && !selecting) renderContacts();
                else if (page.equals("contact") || page.equals("contactEdit") && fields.isEmpty()
                        || page.isEmpty() && (tab.equals("电话") || tab.equals("联系人"))) render();
            });
        });
    }
    /**
     * Runs writer on the worker, then reloads the full contact list on the same thread before
     * switching to the UI thread. There it publishes the list and passes writer's returned id to
     * completion. Only one write can be pending at a time.
     */
    void writeContacts(Callable<Long> writer, java.util.function.Consumer<Long> completion) {
        if (contactsBusy) { toast("正在保存，请稍候"); return; }
        contactsBusy = true; Toast toast = loadingToast("正在更新联系人…");
        contactsWorker.execute(() -> {
            try {
                long result = writer.call();
                List<UiState.Contact> loaded = SystemContacts.load(getContentResolver());
                runOnUiThread(() -> {
                    finishLoading(toast); contactsBusy = false; if (isDestroyed()) return;
                    // Increasing the generation here makes any load started before this write
                    // finished drop its older result.
                    contactsGeneration++; contactsLoading = false; contactsError = ""; systemContacts = loaded;
                    completion.accept(result);
                });
            } catch (Exception exception) {
                // IllegalArgumentException and IllegalStateException messages are shown as they
                // are; any other failure gets a generic message about contact permission.
                runOnUiThread(() -> { finishLoading(toast); contactsBusy = false; if (!isDestroyed()) toast(
                        exception instanceof IllegalArgumentException || exception instanceof IllegalStateException
                                ? exception.getMessage() : "操作未完成，请检查通讯录权限后重试"); });
            }
        });
    }
    /**
     * In the sample build, contacts are removed from UiState at once. On the real phone, write
     * permission must already be granted (else it is requested and nothing happens), and the
     * matching system contacts are deleted on the worker.
     */
    void deleteContacts(Set<Long> ids, Runnable finished) {
        if (!realPhone()) { data.deleteContacts(ids); finished.run(); return; }
        if (!requestContacts(true)) return;
        List<UiState.Contact> targets = new ArrayList<>();
        // The targets are collected on the UI thread from the current list, so the worker never
        // iterates systemContacts while the UI thread may replace it.
        for (UiState.Contact contact : systemContacts) if (ids.contains(contact.id)) targets.add(contact);
        writeContacts(() -> { SystemContacts.delete(getContentResolver(), targets); return -1L; }, result -> finished.run());
    }
    /**
     * True only when the installed package name is exactly com.valsanex.ancall; every
     * real-versus-sample choice in this class goes through this test.
     */
    boolean realPhone() { return getPackageName().equals("com.valsanex.ancall"); }

    /**
     * Sets up light system bars and resize-on-keyboard, loads the sample state, restores saved UI
     * state, and renders the first page.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s); getWindow().setStatusBarColor(Color.WHITE); getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The saved sample state is an encoded string in "ui_preview"; a decode failure falls back
        // to a fresh UiState and tells the user with a toast.
        try { data = UiState.decode(getSharedPreferences("ui_preview", MODE_PRIVATE).getString("data", "")); }
        catch (Exception exception) { data = new UiState(); toast("示例数据无法读取，已使用初始示例"); }
        // Runs once per install on the real phone, guarded by realInitialized. Sample contacts,
        // history, whitelist and forwarding target are wiped, and protection is mirrored from the "rules"
        // preferences.
        if (realPhone() && !getSharedPreferences("ui_preview", MODE_PRIVATE).getBoolean("realInitialized", false)) {
            // The phone owner's real data replaces the samples: contacts and history come from the
            // system later, and the protection flag follows the enabled key in the "rules"
            // preferences, defaulting to true.
            data.contacts.clear(); data.history.clear(); data.whitelist.clear();
            data.target = ""; data.protection = getSharedPreferences("rules", MODE_PRIVATE).getBoolean("enabled", true);
            save(); getSharedPreferences("ui_preview", MODE_PRIVATE).edit().putBoolean("realInitialized", true).apply();
        }
        // PlatformPages exists only on the real phone, and AppUpdater only in the main activity
        // there; later code checks these fields for null rather than calling realPhone() again.
        if (realPhone()) platform = new PlatformPages(this);
        if (realPhone() && !(this instanceof CallActivity)) updater = new AppUpdater(this);
        // Restores every field written by onSaveInstanceState, using the same keys and the same
        // defaults as the field initializers.
        if (s != null) {
            tab = s.getString("tab", "电话"); page = s.getString("page", ""); digits = s.getString("digits", "");
            query = s.getString("query", ""); contactQuery = s.getString("contactQuery", "");
            selecting = s.getBoolean("selecting"); missed = s.getBoolean("missed"); keypad = s.getBoolean("keypad", true);
            callSearch = s.getBoolean("callSearch"); contactId = s.getLong("contactId", -1);
            historyId = s.getLong("historyId", -1); draftVoice = s.getString("draftVoice", "");
            recordId = s.getString("recordId", ""); recordUser = s.getString("recordUser", "");
            long[] ids = s.getLongArray("selected"); if (ids != null) for (long id : ids) selected.add(id);
            editingRules = s.getBoolean("editingRules");
            ArrayList<String> selectedNumbers = s.getStringArrayList("selectedRules");
            if (selectedNumbers != null) selectedRules.addAll(selectedNumbers);
            editingRecords = s.getBoolean("editingRecords");
            recordsSelectionUser = s.getString("recordsSelectionUser", "");
            ArrayList<String> selectedRecordItems = s.getStringArrayList("selectedRecords");
            if (selectedRecordItems != null) selectedRecords.addAll(selectedRecordItems);
            // The backstack was saved top-first from its iterator, and addAll appends in that
            // order, so the push/pop order stays the same.
            ArrayList<String> stack = s.getStringArrayList("stack"); if (stack != null) backstack.addAll(stack);
            // Kept as a bundle so input() can fill each field by key when the page is built again.
            restoreFields = s.getBundle("fields");
        }
        // Set to true before the first render, so the contacts and detail pages show a loading
        // state, not an empty list, until loadSystemContacts runs in onResume.
        contactsLoading = realPhone() && contactPermission(false);
        // CallActivity is a subclass, so dial and history intents are applied only outside it, and
        // only on a fresh start: a recreated activity keeps its restored digits, tab and page.
        if (s == null && !(this instanceof CallActivity)) applyDialIntent(getIntent());
        render();
    }
    /**
     * Each time the activity returns, the main activity re-reads the protection flag and the call
     * log and redraws, except on the contact edit page, where redrawing would discard the inputs.
     */
    @Override protected void onResume() {
        super.onResume();
        if (protectionAura != null) protectionAura.setForeground(true);
        if (realPhone() && !(this instanceof CallActivity)) {
            data.protection = getSharedPreferences("rules", MODE_PRIVATE).getBoolean("enabled", true);
            loadPhoneHistory(); if (!page.equals("contactEdit")) render();
        }
        // Also registers the content observer again, since onPause removed it.
        if (realPhone()) loadSystemContacts();
        if (platform != null && !(this instanceof CallActivity)) platform.refresh();
        if (updater != null) updater.resume();
    }
    /**
     * Stops updater and platform work, cancels all tracked loading toasts, and detaches the
     * contacts observer and any pending debounced refresh.
     */
    @Override protected void onPause() {
        if (updater != null) updater.pause();
        if (platform != null) platform.pause();
        for (Toast toast : loadingToasts) toast.cancel(); loadingToasts.clear();
        contactsToast = null;
        if (protectionAura != null) protectionAura.setForeground(false);
        contactsHandler.removeCallbacks(refreshContacts);
        if (contactsObserved) { getContentResolver().unregisterContentObserver(contactsObserver); contactsObserved = false; }
        // Increasing the generation makes a load that finishes while paused drop its result;
        // onResume starts a fresh load instead.
        contactsGeneration++; super.onPause();
    }
    /**
     * shutdownNow interrupts the worker and drops queued jobs; jobs already running still post to
     * the UI thread, where their isDestroyed checks end them.
     */
    @Override protected void onDestroy() {
        if (updater != null) updater.close();
        if (platform != null) platform.close();
        contactsWorker.shutdownNow(); super.onDestroy();
    }
    /**
     * Also writes the sample data to preferences, then stores navigation, selection and edit state
     * under the keys onCreate reads.
     */
    @Override protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s); save(); s.putString("tab", tab); s.putString("page", page); s.putString("digits", digits);
        s.putString("query", query); s.putString("contactQuery", contactQuery); s.putString("draftVoice", draftVoice);
        s.putBoolean("selecting", selecting); s.putBoolean("missed", missed); s.putBoolean("keypad", keypad);
        s.putBoolean("callSearch", callSearch); s.putLong("contactId", contactId); s.putLong("historyId", historyId);
        long[] ids = new long[selected.size()]; int i = 0; for (long id : selected) ids[i++] = id; s.putLongArray("selected", ids);
        s.putString("recordId", recordId); s.putString("recordUser", recordUser);
        s.putBoolean("editingRules", editingRules); s.putStringArrayList("selectedRules", new ArrayList<>(selectedRules));
        s.putBoolean("editingRecords", editingRecords); s.putString("recordsSelectionUser", recordsSelectionUser);
        s.putStringArrayList("selectedRecords", new ArrayList<>(selectedRecords));
        s.putStringArrayList("stack", new ArrayList<>(backstack));
        Bundle saved = new Bundle();
        // Inputs whose key contains "password" in any case, or is exactly "sms_code", are left out
        // of the saved bundle, so those fields come back blank.
        for (String name : fields.keySet()) if (!name.toLowerCase(Locale.ROOT).contains("password") && !name.equals("sms_code"))
            saved.putString(name, fields.get(name).getText().toString());
        s.putBundle("fields", saved);
    }
    /**
     * Writes the encoded UiState with apply(), which saves in the background; an encoding
     * exception only shows a toast.
     */
    void save() {
        try { getSharedPreferences("ui_preview", MODE_PRIVATE).edit().putString("data", data.encode()).apply(); }
        catch (Exception exception) { toast("保存示例设置失败，请重试"); }
    }

    /**
     * Converts dp to pixels at the screen's density; for example, at density 2.75, dp(16) =
     * round(44.0) = 44 px.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView text(String value, float size, int color) {
        // Sizes from 12 up to just under 24 grow by 1 sp; for example 16 becomes 17, while 11 and
        // 24 stay as given, so small captions and large titles keep their exact sizes.
        TextView tv = new TextView(this); tv.setText(value); tv.setTextSize(size < 12 || size >= 24 ? size : size + 1);
        tv.setTextColor(color); tv.setFontFeatureSettings("kern"); tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setIncludeFontPadding(false); return tv;
    }
    TextView bold(String s, float z, int c) { TextView v = text(s, z, c); v.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); return v; }
    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    void gap(LinearLayout parent, int h) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h))); }
    /**
     * Rounded rectangle with fill color; a stroke colour of 0 means no border, and otherwise the
     * border is 1 dp wide. The radius is in dp.
     */
    GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
    }
    /**
     * Background that shows a faint green ripple on touch over the rounded shape; no mask is
     * given, so the ripple is bounded by the shape.
     */
    void ripple(View view, int color, int stroke, int radius) {
        view.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x1600A447), shape(color, stroke, radius), null));
    }
    void pad(View v, int h, int z) { v.setPadding(dp(h), dp(z), dp(h), dp(z)); }
    /**
     * Every clickable view gets a content description and becomes focusable, so it can be reached
     * and announced by accessibility services and keyboards.
     */
    void click(View view, String description, Runnable action) { view.setContentDescription(description); view.setOnClickListener(v -> action.run()); view.setFocusable(true); }
    void line(LinearLayout parent) { View line = new View(this); line.setBackgroundColor(LINE); parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1))); }
    void note(LinearLayout parent, String value) { TextView tv = text(value, 12, MUTED); tv.setLineSpacing(dp(3), 1); pad(tv, 4, 9); parent.addView(tv); }
    void label(LinearLayout parent, String value) { TextView tv = bold(value, 16, INK); pad(tv, 0, 14); parent.addView(tv); }
    /**
     * White cards get the divider colour as a border; coloured cards have none.
     */
    LinearLayout card(LinearLayout parent, int color) {
        LinearLayout card = col(); card.setBackground(shape(color, color == Color.WHITE ? LINE : 0, 14));
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2)); return card;
    }
    /**
     * Pill button at least 50 dp tall with white label; when icon is non-null a white icon and 9
     * dp spacer come first.
     */
    LinearLayout action(String value, String icon, int color, Runnable callback) {
        LinearLayout button = row(); button.setGravity(Gravity.CENTER); button.setMinimumHeight(dp(50)); pad(button, 14, 10);
        ripple(button, color, 0, 26); if (icon != null) { button.addView(new UiIcon(this, icon, Color.WHITE), new LinearLayout.LayoutParams(dp(23), dp(23))); button.addView(new View(this), new LinearLayout.LayoutParams(dp(9), 1)); }
        button.addView(bold(value, 16, Color.WHITE)); click(button, value, callback); return button;
    }
    TextView textAction(String value, int color, Runnable callback) {
        TextView button = bold(value, 15, color); button.setGravity(Gravity.CENTER); button.setMinHeight(dp(48)); pad(button, 10, 8);
        ripple(button, 0, 0, 10); click(button, value, callback); return button;
    }
    /**
     * Keeps at least a 48 dp touch target around a 23 dp icon.
     */
    View iconButton(String icon, String description, int color, Runnable callback) {
        FrameLayout button = new FrameLayout(this); button.setMinimumWidth(dp(48)); button.setMinimumHeight(dp(48));
        button.addView(new UiIcon(this, icon, color), new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        ripple(button, 0, 0, 24); click(button, description, callback); return button;
    }
    /**
     * Root pages get no back arrow and a 30 sp title; sub-pages get a back arrow and a 22 sp
     * title. The right slot shows an icon for "search" or "plus" and a green text button for
     * anything else.
     */
    void header(String title, String right, Runnable callback) {
        LinearLayout bar = row(); pad(bar, 16, 2); bar.setMinimumHeight(dp(64));
        if (!page.isEmpty()) bar.addView(iconButton("back", "返回", INK, this::back), new LinearLayout.LayoutParams(dp(44), dp(48)));
        bar.addView(bold(title, page.isEmpty() ? 30 : 22, INK), new LinearLayout.LayoutParams(0, -2, 1));
        if (right != null) {
            if (right.equals("search") || right.equals("plus")) bar.addView(iconButton(right, right.equals("search") ? "搜索通话记录" : "新建联系人", right.equals("plus") ? GREEN : INK, callback));
            else bar.addView(textAction(right, GREEN, callback));
        }
        root.addView(bar);
    }
    /**
     * Adds a weighted ScrollView that fills the space left under the header, makes its column the
     * new body, and returns it for page content.
     */
    LinearLayout scroll() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        body = col(); pad(body, 16, 4); scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); gap(body, 4); return body;
    }
    /**
     * A row with an optional icon, title, optional detail and value, and an optional arrow. Only
     * when go is non-null does the row get the arrow, a ripple and a click handler.
     */
    LinearLayout setting(LinearLayout parent, String icon, String title, String detail, String value, Runnable go) {
        LinearLayout row = row(); pad(row, 14, 12); row.setMinimumHeight(dp(detail == null ? 54 : 65));
        if (icon != null) {
            // Large image tiles are used on the settings page and on the root of the account and
            // protection tabs; elsewhere the small vector icon is used.
            boolean tile = page.equals("settings") || page.isEmpty() && (tab.equals("我的") || tab.equals("通话防护"));
            View iconView = settingIcon(icon, tile);
            row.addView(iconView, new LinearLayout.LayoutParams(dp(tile ? 44 : 23), dp(tile ? 44 : 23)));
            ((LinearLayout.LayoutParams) iconView.getLayoutParams()).rightMargin = dp(12);
        }
        LinearLayout texts = col(); texts.addView(bold(title, 16, INK));
        if (detail != null) { gap(texts, 5); TextView d = text(detail, 12, MUTED); d.setLineSpacing(dp(2), 1); texts.addView(d); }
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        if (value != null) { TextView v = text(value, 13, MUTED); v.setMaxWidth(dp(112)); v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); row.addView(v, new LinearLayout.LayoutParams(-2, -2)); ((LinearLayout.LayoutParams)v.getLayoutParams()).leftMargin = dp(8); }
        if (go != null) { UiIcon arrow = new UiIcon(this, "next", MUTED); row.addView(arrow, new LinearLayout.LayoutParams(dp(16), dp(18))); ((LinearLayout.LayoutParams)arrow.getLayoutParams()).leftMargin = dp(7); ripple(row, 0, 0, 12); click(row, title, go); }
        parent.addView(row); return row;
    }
    /**
     * Icons named in the order list are cut from an atlas laid out four per row in two rows; other
     * names, or uncoloured use, fall back to a vector UiIcon.
     */
    View settingIcon(String name, boolean colored) {
        java.util.List<String> order = java.util.Arrays.asList("phone", "voice", "settings", "user", "document", "cloud", "help", "info"); int i = order.indexOf(name);
        if (colored && i >= 0) {
            // The atlas is decoded once, at half resolution, and cached in settingsAtlas for all
            // later icons.
            if (settingsAtlas == null) { BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 2; settingsAtlas = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("settings_icons_v1", "drawable", getPackageName()), o); }
            // Each cut is a square one fifth of the atlas width, centred on its column; for
            // example, with a width of 800, cell = 160, and index 5 ("cloud", column 1) gives x =
            // round(1.5 × 200 − 80) = 220.
            int cell = Math.round(settingsAtlas.getWidth() * .2f);
            int x = Math.round((i % 4 + .5f) * settingsAtlas.getWidth() / 4f - cell / 2f);
            // The two fractions are the vertical centres of the first and second rows; half a cell
            // is subtracted so the cut is centred on them.
            int y = Math.round(settingsAtlas.getHeight() * (i < 4 ? .269f : .727f) - cell / 2f);
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(Bitmap.createBitmap(settingsAtlas, x, y, cell, cell)); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return image;
        }
        return new UiIcon(this, name, INK);
    }
    /**
     * Toggle row whose switch reports each checked change to changed; it is tinted green when on
     * and grey when off.
     */
    void switchRow(LinearLayout parent, String title, String detail, boolean value, Consumer<Boolean> changed) {
        LinearLayout row = row(); pad(row, 14, 12); LinearLayout texts = col(); texts.addView(bold(title, 16, INK));
        if (detail != null) { gap(texts, 5); texts.addView(text(detail, 12, MUTED)); }
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        Switch toggle = new Switch(this); toggle.setContentDescription(title); toggle.setChecked(value);
        toggle.setButtonTintList(android.content.res.ColorStateList.valueOf(GREEN));
        toggle.setThumbTintList(new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{GREEN, 0xFFA8AFB8}));
        toggle.setTrackTintList(new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{0xFFA8E9BC, 0xFFD7DCE2}));
        toggle.setMinimumHeight(dp(48)); row.addView(toggle);
        toggle.setOnCheckedChangeListener((v, on) -> changed.accept(on)); parent.addView(row);
    }
    /**
     * Builds a labelled EditText and adds it under key in fields. A restored value for the same
     * key wins over value, so text typed before recreation comes back.
     */
    EditText input(LinearLayout parent, String key, String hint, String value, int type) {
        EditText field = new EditText(this); field.setTextSize(16); field.setTextColor(INK); field.setHintTextColor(MUTED);
        // A field stays single-line unless its input type includes the multi-line flag.
        field.setHint(hint); field.setInputType(type); field.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        field.setMinHeight(dp(52)); pad(field, 14, 12); field.setBackground(shape(BG, LINE, 10));
        field.setText(restoreFields != null && restoreFields.containsKey(key) ? restoreFields.getString(key) : value);
        field.setContentDescription(hint);
        fields.put(key, field); parent.addView(field, new LinearLayout.LayoutParams(-1, -2)); gap(parent, 12); return field;
    }
    /**
     * Passes the full text to change on every edit, including the setText done while building, if
     * the watcher is already attached.
     */
    void watch(EditText field, java.util.function.Consumer<String> change) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { change.accept(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
    }
    void hideKeyboard() { ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0); }
    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    /**
     * Long toasts go into loadingToasts so onPause can cancel any that are still showing.
     */
    Toast loadingToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG); loadingToasts.add(toast); toast.show(); return toast;
    }
    void finishLoading(Toast toast) {
        if (toast != null) { toast.cancel(); loadingToasts.remove(toast); }
    }
    /**
     * Confirmation dialog whose positive button is coloured red and runs action; cancel just
     * dismisses it.
     */
    void confirm(String title, String message, String ok, Runnable action) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton(ok, (d, i) -> action.run()).create();
        dialog.setOnShowListener(d -> { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(RED); dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MUTED); });
        dialog.show();
    }
    void previewNotice() { toast("界面体验版：此操作尚未连接服务"); }
    /**
     * "call" dials at once without pushing a page. Any other name pushes the current page, clears
     * restored inputs, rebuilds, and lets the platform refresh its data for the new page.
     */
    void open(String name) {
        if (name.equals("call")) { dialPreview(); return; }
        // The whitelist editor always opens out of edit mode with nothing selected.
        if (name.equals("rules") || name.equals("whitelist")) { editingRules = false; selectedRules.clear(); }
        hideKeyboard(); backstack.push(page); page = name; restoreFields = null; render();
        if (platform != null) platform.refresh();
    }
    /**
     * Unwinds one layer at a time: record or rule edit mode, then sub-page, then list selection,
     * then call search, then typed digits, then a non-phone tab. Only when all of these are clear
     * does the system back action run.
     */
    void back() {
        hideKeyboard(); restoreFields = null;
        if (editingRecords && page.equals("records")) { editRecords(false); return; }
        if (editingRules && (page.equals("rules") || page.equals("whitelist"))) { editRules(false); return; }
        if (!page.isEmpty()) { page = backstack.isEmpty() ? "" : backstack.pop(); render(); }
        else if (selecting) { selecting = false; selected.clear(); render(); }
        else if (callSearch) { callSearch = false; query = ""; render(); }
        else if (!digits.isEmpty()) { digits = ""; render(); }
        else if (!tab.equals("电话")) { tab = "电话"; render(); }
        else super.onBackPressed();
    }
    @Override public void onBackPressed() { back(); }

    /**
     * Replaces the whole content view with a fresh tree for the current tab and page. It first
     * stops record playback, drops record edit state when leaving the records page, and detaches
     * the previous protection aura.
     */
    void render() {
        if (platform != null) platform.stopRecordPlayback();
        if (!page.equals("records")) {
            editingRecords = false; selectedRecords.clear(); recordsScroll = null;
        }
        // "account" is not a real page: it jumps to the root of the account tab and clears the
        // backstack.
        if (page.equals("account")) { tab = "我的"; page = ""; backstack.clear(); }
        if (protectionAura != null) { protectionAura.setForeground(false); protectionAura = null; }
        // Views built in the last render are forgotten, so later callbacks must not use old
        // fields, the digit view or the call list.
        fields.clear(); digitsView = null; callList = null; FrameLayout wrap = new FrameLayout(this); wrap.setBackgroundColor(BG);
        root = col(); root.setBackgroundColor(Color.WHITE); root.setFocusableInTouchMode(true);
        wrap.addView(root, new FrameLayout.LayoutParams(-1, -1)); setContentView(wrap);
        // Any tab value not listed falls back to the account page; the bottom navigation is hidden
        // while a list is in selection mode so the delete footer takes its place.
        if (page.isEmpty()) { switch (tab) { default -> accountPage(); case "电话" -> phonePage(); case "联系人" -> contactsPage(); case "通话防护" -> protectionPage(); } if (!selecting) navigation(); }
        else { switch (page) { default -> { } case "help" -> helpPage(); case "contact" -> contactPage(); case "contactEdit" -> contactForm(); case "call" -> callPreview(); case "history" -> historyPage(); case "login" -> loginPage(); case "packages" -> packagesPage(); case "orders" -> ordersPage(); case "buyPackages" -> { if (platform != null) platform.buyPackagesPage(); else packagesPage(); } case "whitelist", "rules" -> rulesPage(); case "voice" -> voicePage(); case "clone" -> clonePage(); case "personal" -> personalPage(); case "storage" -> storagePage(); case "responses" -> responsesPage(); case "settings" -> settingsPage(); case "about" -> aboutPage(); case "usage" -> { if (platform != null) platform.usagePage(); } case "records" -> recordsPage(); case "record" -> recordPage(); } }
        // Restored inputs survive one render only, except on the real phone's contact edit page
        // while contacts are still loading and no fields were built, so the later full form can
        // still use them.
        if (!realPhone() || !contactsLoading || !page.equals("contactEdit") || !fields.isEmpty()) restoreFields = null;
    }
    /**
     * Four equal tabs; tapping one leaves selection mode, clears the backstack and shows that
     * tab's root page.
     */
    void navigation() {
        line(root);
        LinearLayout tabs = row(); pad(tabs, 8, 3);
        String[] labels = {"电话", "联系人", "通话防护", "我的"}; String[] icons = {"phone", "user", "shield", "user"};
        for (int i = 0; i < 4; i++) {
            String t = labels[i]; boolean active = tab.equals(t);
            LinearLayout item = col(); item.setGravity(Gravity.CENTER); item.setMinimumHeight(dp(61));
            FrameLayout indicator = new FrameLayout(this); indicator.setBackground(shape(active ? 0xFFDEF8E7 : Color.TRANSPARENT, 0, 18));
            indicator.addView(new UiIcon(this, icons[i], active ? GREEN : MUTED), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            item.addView(indicator, new LinearLayout.LayoutParams(dp(52), dp(29))); gap(item, 3);
            TextView label = text(t, 11, active ? GREEN : MUTED); label.setGravity(Gravity.CENTER); item.addView(label);
            click(item, t, () -> { hideKeyboard(); tab = t; page = ""; selecting = false; selected.clear(); backstack.clear(); render(); });
            item.setSelected(active); tabs.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(tabs);
    }

    /**
     * Filters the call log by the search query with spaces removed; for example, "138 00" becomes
     * "13800" and matches the phone "13800001111". It also matches on name and, when on, keeps
     * only missed calls.
     */
    List<UiState.History> visibleCalls() {
        List<UiState.History> out = new ArrayList<>(); String q = query.replace(" ", "");
        for (UiState.History h : data.history) {
            // When the contact list is fully loaded without error, each entry's display name is
            // refreshed from contacts; a number with no matching contact gets an empty name, since
            // nameFor then returns the formatted number.
            if (realPhone() && contactPermission(false) && !contactsLoading && contactsError.isEmpty()) {
                String currentName = nameFor(h.phone); h.name = currentName.equals(UiState.format(h.phone)) ? "" : currentName;
            }
            if ((!missed || h.type.equals("未接来电")) && (h.name.contains(q) || h.phone.contains(q))) out.add(h);
        }
        return out;
    }
    /**
     * Replaces the page header in selection mode; "select all" toggles to "deselect all" only when
     * every visible id is already selected, and it adds or removes only the visible ids.
     */
    void selectionHeader(Collection<Long> visible) {
        LinearLayout row = row(); pad(row, 6, 2);
        row.addView(textAction("取消", INK, () -> { selecting = false; selected.clear(); render(); }));
        selectionTitle = bold("已选 " + selected.size() + " 项", 18, INK); selectionTitle.setGravity(Gravity.CENTER);
        row.addView(selectionTitle, new LinearLayout.LayoutParams(0, dp(56), 1));
        boolean all = !visible.isEmpty() && selected.containsAll(visible);
        row.addView(textAction(all ? "取消全选" : "全选", GREEN, () -> { if (all) selected.removeAll(visible); else selected.addAll(visible); render(); }));
        root.addView(row);
    }
    /**
     * Red delete button showing the selection count; after confirmation it runs removal, leaves
     * selection mode, saves and redraws.
     */
    void deletionFooter(String title, String detail, Runnable removal) {
        LinearLayout footer = col(); pad(footer, 18, 12);
        LinearLayout delete = action("删除（" + selected.size() + "）", "trash", selected.isEmpty() ? 0xFFBFC5CB : RED, () -> {
            if (selected.isEmpty()) return;
            confirm(title, detail, "删除", () -> { removal.run(); selected.clear(); selecting = false; save(); render(); });
        });
        delete.setEnabled(!selected.isEmpty()); footer.addView(delete); root.addView(footer);
    }
    /**
     * Dialer tab: status prompts on the real phone, header or selection bar, optional search
     * field, all/missed filter, recent calls or typed number, keypad, and bottom call bar.
     */
    void phonePage() {
        if (realPhone() && !selecting) {
            // Shown only while this app is not the system default dialer; the action starts the
            // role request.
            if (!getPackageName().equals(getSystemService(TelecomManager.class).getDefaultDialerPackage()))
                root.addView(textAction("设为默认电话应用", GREEN, this::requestDialer));
            // Shown while RoutingService has a live instance with at least one call, and brings
            // back the in-call screen.
            if (RoutingService.instance != null && !RoutingService.instance.calls.isEmpty())
                root.addView(textAction("返回当前通话", GREEN, () -> startActivity(new Intent(this, CallActivity.class))));
            if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                root.addView(textAction("允许读取通话记录", GREEN, () -> requestPermissions(new String[]{
                        Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 22)));
        }
        if (selecting) {
            List<Long> visible = new ArrayList<>(); for (UiState.History row : visibleCalls()) visible.add(row.id); selectionHeader(visible);
        } else header("电话", "search", () -> { callSearch = !callSearch; query = ""; render(); });
        if (callSearch && !selecting) {
            LinearLayout searchRow = col(); pad(searchRow, 16, 0);
            // Typing redraws only the call list, not the whole page, so the search field keeps
            // focus and the keyboard stays open.
            watch(input(searchRow, "callQuery", "搜索姓名或电话号码", query, InputType.TYPE_CLASS_TEXT), value -> {
                query = value; renderCallList();
            }); root.addView(searchRow);
        }
        if (!selecting) {
            LinearLayout tabs = row(); String[] labels = {"全部", "未接"};
            for (int i = 0; i < labels.length; i++) {
                // A filter tab is active when missed matches whether that tab is the missed tab;
                // for example, with missed false, "全部" is active.
                String t = labels[i]; boolean active = missed == t.equals("未接"); LinearLayout item = col();
                item.addView(textAction(t, active ? GREEN : MUTED, () -> { missed = t.equals("未接"); render(); }));
                View indicator = new View(this); indicator.setBackgroundColor(active ? GREEN : Color.TRANSPARENT);
                item.addView(indicator, new LinearLayout.LayoutParams(dp(28), dp(3))); ((LinearLayout.LayoutParams)indicator.getLayoutParams()).gravity=Gravity.CENTER;
                tabs.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
            }
            root.addView(tabs); line(root);
        }
        // Short screens (under 520 dp) or a font scale above 1.2 switch to a scrolling layout with
        // a fixed 180 dp call area, so the keypad stays reachable.
        boolean compact = getResources().getConfiguration().screenHeightDp < 520 || getResources().getConfiguration().fontScale > 1.2f;
        LinearLayout phoneMain = col();
        if (compact && !selecting) { ScrollView scroller = new ScrollView(this); scroller.addView(phoneMain); root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1)); }
        else root.addView(phoneMain, new LinearLayout.LayoutParams(-1, 0, 1));
        callArea = col(); pad(callArea, 16, 0); if (compact && !selecting) phoneMain.addView(callArea, new LinearLayout.LayoutParams(-1, dp(180))); else phoneMain.addView(callArea, new LinearLayout.LayoutParams(-1, 0, 1));
        // Once digits are typed, the recent-call list is replaced by the formatted number and a
        // shortcut to create a contact prefilled with it.
        if (!digits.isEmpty() && !selecting) {
            callArea.setGravity(Gravity.CENTER); digitsView = bold(UiState.format(digits), 30, INK); digitsView.setGravity(Gravity.CENTER); digitsView.setTextIsSelectable(true);
            callArea.addView(digitsView, new LinearLayout.LayoutParams(-1, -2));
            callArea.addView(textAction("新建联系人", GREEN, () -> { contactId = -1; open("contactEdit"); }));
        } else {
            LinearLayout recentRow = row(); recentRow.addView(text("最近通话", 13, MUTED), new LinearLayout.LayoutParams(0, dp(38), 1));
            if (!selecting && !data.history.isEmpty()) recentRow.addView(textAction("编辑", GREEN, () -> { selecting = true; selected.clear(); render(); }));
            callArea.addView(recentRow);
            ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); callList = col(); scroll.addView(callList);
            callArea.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); renderCallList();
        }
        // In selection mode the keypad and call bar are left out, and the deletion footer ends the
        // page.
        if (selecting) { deletionFooter("删除这 " + selected.size() + " 条通话记录？", "仅删除系统通话记录，防护记录中的录音和文本保留。", () -> deletePhoneHistory(selected)); return; }
        if (keypad) {
            LinearLayout keys = col(); pad(keys, 24, 2); String[] numbers = {"1","2","3","4","5","6","7","8","9","*","0","#"}, letters = {"","ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ","","+",""};
            // Key row height is 59 dp normally and 50 dp on screens under 700 dp; in compact mode
            // it follows the font scale, for example scale 1.3 gives ceil(63.7) + 8 = 72.
            int rowHeight = getResources().getConfiguration().screenHeightDp < 700 ? 50 : 59; if (compact) rowHeight = (int)Math.ceil(49*getResources().getConfiguration().fontScale)+8;
            for (int r = 0; r < 4; r++) {
                LinearLayout current = row();
                for (int c = 0; c < 3; c++) {
                    int i = r * 3 + c; String d = numbers[i]; FrameLayout key = new FrameLayout(this); LinearLayout face = col(); face.setGravity(Gravity.CENTER); ripple(face, 0xFFF4F5F7, 0, 40);
                    TextView main = text(d, 26, INK); main.setGravity(Gravity.CENTER); face.addView(main);
                    if (!letters[i].isEmpty()) { TextView sub = text(letters[i], 9, INK); sub.setLetterSpacing(.15f); sub.setGravity(Gravity.CENTER); face.addView(sub); }
                    key.addView(face, new FrameLayout.LayoutParams(dp(74), dp(rowHeight - 5), Gravity.CENTER));
                    // Holding the 0 key types "+", which appendDigit accepts only as the first
                    // character.
                    click(face, d, () -> appendDigit(d)); if (d.equals("0")) face.setOnLongClickListener(v -> { appendDigit("+"); return true; });
                    current.addView(key, new LinearLayout.LayoutParams(0, dp(rowHeight), 1));
                }
                keys.addView(current);
            }
            phoneMain.addView(keys);
        }
        LinearLayout bottom = row(); pad(bottom, 18, 5);
        View mode = iconButton("keypad", keypad ? "收起拨号键盘" : "展开拨号键盘", INK, () -> { keypad = !keypad; render(); }); bottom.addView(mode, new LinearLayout.LayoutParams(0, dp(50), 1));
        bottom.addView(action("拨打", "phone", GREEN, this::dialPreview), new LinearLayout.LayoutParams(0, dp(50), 2));
        // Tapping removes the last digit, and a long press clears all digits; the button is
        // invisible and disabled while no digits are typed.
        View delete = iconButton("delete", "删除一位号码", INK, () -> { if (!digits.isEmpty()) { digits = digits.substring(0, digits.length() - 1); render(); } });
        delete.setAlpha(digits.isEmpty() ? 0f : 1f); delete.setEnabled(!digits.isEmpty());
        delete.setOnLongClickListener(v -> { digits = ""; render(); return true; }); bottom.addView(delete, new LinearLayout.LayoutParams(0, dp(50), 1));
        phoneMain.addView(bottom);
    }
    /**
     * Digits are capped at 24 characters, and "+" is ignored unless nothing has been typed yet.
     */
    void appendDigit(String d) {
        if (digits.length() >= 24) { toast("号码过长"); return; }
        if (d.equals("+") && !digits.isEmpty()) return;
        digits += d;
        // Adding to an existing number updates the digit view in place; the first digit needs a
        // full render because the call list must give way to the number display.
        if (digitsView != null && !selecting) { digitsView.setText(UiState.format(digits)); if (digits.length() == 1) render(); }
        else render();
    }
    /**
     * Redraws only the call list rows from visibleCalls(), so the surrounding page and any search
     * field stay in place.
     */
    void renderCallList() {
        if (callList == null) return; callList.removeAllViews(); List<UiState.History> shown = visibleCalls();
        if (shown.isEmpty()) { empty(callList, "没有通话记录", query.isEmpty() ? "通话记录会显示在这里" : "试试其他姓名或号码"); return; }
        for (UiState.History h : shown) {
            LinearLayout row = row(); pad(row, 0, 9); row.setMinimumHeight(dp(64)); boolean miss = h.type.equals("未接来电");
            // In selection mode the checkbox only shows state; the row itself handles taps, and
            // the checkbox is hidden from accessibility so the row is announced once.
            if (selecting) { CheckBox check = new CheckBox(this); check.setButtonTintList(android.content.res.ColorStateList.valueOf(GREEN)); check.setChecked(selected.contains(h.id)); check.setClickable(false); check.setFocusable(false); check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(check, new LinearLayout.LayoutParams(dp(42), dp(44))); row.setBackground(shape(selected.contains(h.id) ? PALE : Color.WHITE, 0, 9)); }
            else { UiIcon icon = new UiIcon(this, h.type.equals("已拨出") ? "out" : "in", miss ? RED : h.type.equals("已拨出") ? GREEN : 0xFF2492ED); row.addView(icon, new LinearLayout.LayoutParams(dp(19), dp(19))); ((LinearLayout.LayoutParams)icon.getLayoutParams()).rightMargin = dp(12); }
            LinearLayout stack = col(); String display = h.name.isEmpty() ? UiState.format(h.phone) : h.name; stack.addView(bold(display, 16, miss ? RED : INK)); gap(stack, 5); stack.addView(text(h.type.equals("未接来电") ? h.type : "手机 · " + h.type, 12, MUTED)); row.addView(stack, new LinearLayout.LayoutParams(0, -2, 1));
            // The sample build shows fixed time labels derived from each entry's time text; the
            // real phone shows the stored time.
            TextView time = text(realPhone() ? h.time : h.time.startsWith("今天") ? "10:24" : "昨天", 12, MUTED); row.addView(time);
            if (!selecting) { View info = iconButton("info", "查看" + (h.name.isEmpty() ? h.phone : h.name) + "通话详情", INK, () -> { historyId = h.id; open("history"); }); row.addView(info, new LinearLayout.LayoutParams(dp(38), dp(48))); }
            // A tap toggles selection while selecting; otherwise it loads the number into the
            // dialer and opens the keypad.
            click(row, (selecting ? (selected.contains(h.id) ? "已选 " : "选择 ") : "") + (h.name.isEmpty() ? h.phone : h.name) + " " + h.type, () -> { if (selecting) { if (!selected.add(h.id)) selected.remove(h.id); render(); } else { digits = h.phone; keypad = true; render(); } });
            // A long press starts selection mode with this entry already selected.
            row.setOnLongClickListener(v -> { selecting = true; selected.add(h.id); render(); return true; }); callList.addView(row); line(callList);
        }
    }
    /**
     * Empty-state block; inside the call or contact list it takes the remaining height, and
     * elsewhere it wraps its content.
     */
    void empty(LinearLayout parent, String title, String detail) {
        LinearLayout box = col(); pad(box, 16, parent == callList ? 6 : 25); box.setGravity(Gravity.CENTER); box.addView(new UiIcon(this, "document", 0xFFBAC3CC), new LinearLayout.LayoutParams(dp(32),dp(32))); gap(box,14); TextView h=bold(title,16,MUTED); h.setGravity(Gravity.CENTER); box.addView(h,new LinearLayout.LayoutParams(-1,-2)); if(!detail.isEmpty()){TextView p=text(detail,12,MUTED);p.setGravity(Gravity.CENTER);p.setLineSpacing(dp(3),1);pad(p,4,9);box.addView(p,new LinearLayout.LayoutParams(-1,-2));} parent.addView(box,parent==callList||parent==contactList?new LinearLayout.LayoutParams(-1,0,1):new LinearLayout.LayoutParams(-1,-2));
    }

    /**
     * Contacts tab: header with search or selection bar, optional permission prompt, scrolling
     * list beside a letter index, and a delete footer in selection mode.
     */
    void contactsPage() {
        if (selecting) {
            List<Long> visible = new ArrayList<>(); for (UiState.Contact contact : searchContacts(contactQuery)) visible.add(contact.id);
            selectionHeader(visible);
        } else {
            header("联系人", "plus", () -> { contactId = -1; open("contactEdit"); });
            LinearLayout searchRow = col(); pad(searchRow, 16, 0); watch(input(searchRow, "contactQuery", "搜索姓名或电话号码", contactQuery, InputType.TYPE_CLASS_TEXT), v -> { contactQuery = v; renderContacts(); });
            root.addView(searchRow);
        }
        if (realPhone() && !contactPermission(false)) {
            root.addView(textAction("允许访问系统通讯录", GREEN, () -> requestContacts(false)));
        }
        LinearLayout area = row(); area.setGravity(Gravity.TOP); contactsScroll = new ScrollView(this); contactsScroll.setFillViewport(true); contactList = col(); pad(contactList, 16, 0); contactsScroll.addView(contactList); area.addView(contactsScroll, new LinearLayout.LayoutParams(0, -1, 1));
        // Group labels come from all contacts, not only search matches, so index letters stay
        // highlighted while a search filters the list.
        LinearLayout slider = col(); contactsIndex = slider; slider.setPadding(0, dp(38), 0, dp(12)); Set<String> groups = new TreeSet<>(); for (UiState.Contact c : contacts()) groups.add(c.group);
        List<String> indexes = new ArrayList<>(); boolean large = getResources().getConfiguration().fontScale > 1.2f || getResources().getConfiguration().screenHeightDp < 520;
        // With large text or a short screen, only groups that exist are listed; otherwise A–Z plus
        // "#" is always shown and groups that exist are coloured green.
        if (large) indexes.addAll(groups); else { for (char c = 'A'; c <= 'Z'; c++) indexes.add(String.valueOf(c)); indexes.add("#"); }
        // An index letter scrolls to its group header only if that header was drawn by the last
        // renderContacts; letters with no visible group do nothing.
        for (String g : indexes) { TextView letter = text(g, 10, groups.contains(g) ? GREEN : MUTED); letter.setGravity(Gravity.CENTER); click(letter, "跳转到 " + g, () -> { View header = groupViews.get(g); if (header != null) contactsScroll.smoothScrollTo(0, header.getTop()); }); slider.addView(letter, new LinearLayout.LayoutParams(dp(26), 0, 1)); }
        area.addView(slider, new LinearLayout.LayoutParams(dp(26), -1)); root.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
        renderContacts();
        if (selecting) {
            // The ids are copied before the dialog so later changes to the selection do not alter
            // what gets deleted; on the real phone, write permission is required first.
            LinearLayout footer=col();pad(footer,18,12);footer.addView(action("删除（"+selected.size()+"）","trash",selected.isEmpty()?0xFFBFC5CB:RED,()->{if(selected.isEmpty()||!requestContacts(true))return;Set<Long> ids=new LinkedHashSet<>(selected);confirm("删除这 "+ids.size()+" 位联系人？",realPhone()?"将从系统通讯录删除；账户同步可能同步删除其他设备上的联系人。通话记录保留。":"删除后无法恢复。通话记录和白名单设置保留。","删除",()->deleteContacts(ids,()->{selected.clear();selecting=false;save();render();}));}));
            root.addView(footer);
        }
    }
    /**
     * Changes the selection and redraws while keeping the list's scroll offset, which is restored
     * after the new layout is posted.
     */
    void selectContact(long id, boolean start) {
        int y=contactsScroll.getScrollY(); hideKeyboard();
        if(start){selecting=true;selected.clear();selected.add(id);}else if(!selected.add(id))selected.remove(id);render();contactsScroll.post(()->contactsScroll.scrollTo(0,y));
    }
    /**
     * Rebuilds only the contact rows for the current query; the side index is hidden when nothing
     * matches.
     */
    void renderContacts() {
        contactList.removeAllViews(); groupViews.clear(); List<UiState.Contact> shown = searchContacts(contactQuery);
        if (contactsIndex != null) contactsIndex.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout head = row(); head.addView(text((contactQuery.isEmpty() ? "共 " : "搜索结果：") + shown.size() + " 位联系人", 12, MUTED), new LinearLayout.LayoutParams(0, dp(48), 1));
        if (!selecting && !shown.isEmpty()) head.addView(textAction("编辑", GREEN, () -> { hideKeyboard(); selecting = true; selected.clear(); render(); }));
        // On the real phone an empty list shown during loading stops after the count line, so no
        // "no contacts" message flashes before data arrives.
        contactList.addView(head); if (shown.isEmpty() && realPhone() && contactsLoading) return;
        if (shown.isEmpty() && realPhone() && (!contactPermission(false) || !contactsError.isEmpty())) { empty(contactList,contactsError,contactPermission(false)?"请稍后重试，或检查系统通讯录服务":"点击上方按钮，允许读取手机中的联系人"); return; }
        if(shown.isEmpty()){empty(contactList,contactQuery.isEmpty()?"暂无联系人":"没有找到联系人",contactQuery.isEmpty()?"":"试试其他姓名或号码");return;}
        String last=""; for(UiState.Contact c:shown){
            // A group header is added whenever a contact's group differs from the previous one, so
            // one group gets a single header only if its contacts are adjacent in the search
            // result.
            if(!c.group.equals(last)){last=c.group;TextView g=bold(last,13,INK);pad(g,8,5);g.setBackgroundColor(BG);contactList.addView(g);groupViews.put(last,g);} 
            LinearLayout row=row();pad(row,0,12);
            if(selecting){CheckBox check=new CheckBox(this);check.setChecked(selected.contains(c.id));check.setButtonTintList(android.content.res.ColorStateList.valueOf(GREEN));check.setClickable(false);check.setFocusable(false);check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);row.addView(check,new LinearLayout.LayoutParams(dp(48),dp(48)));}
            else{TextView avatar=bold(c.name.substring(0,1),20,GREEN);avatar.setGravity(Gravity.CENTER);avatar.setBackground(shape(PALE,0,24));row.addView(avatar,new LinearLayout.LayoutParams(dp(42),dp(42)));((LinearLayout.LayoutParams)avatar.getLayoutParams()).rightMargin=dp(14);}
            // Shows the primary number and, when the contact has more than one, the total count.
            LinearLayout stack=col();stack.addView(bold(c.name,17,INK));gap(stack,5);stack.addView(text(c.phone.isEmpty()?"未添加号码":UiState.format(c.phone)+(c.numbers.size()>1?"  等 "+c.numbers.size()+" 个号码":""),13,MUTED));row.addView(stack,new LinearLayout.LayoutParams(0,-2,1));
            // In selection mode a tap toggles the contact; otherwise it opens the detail page. A
            // long press starts selection only when not already selecting.
            ripple(row,selecting&&selected.contains(c.id)?PALE:Color.WHITE,0,8);click(row,(selecting?(selected.contains(c.id)?"已选 ":"选择 "):"")+c.name+" "+c.phone,()->{if(selecting)selectContact(c.id,false);else{contactId=c.id;open("contact");}});row.setOnLongClickListener(v->{if(!selecting)selectContact(c.id,true);return true;});contactList.addView(row);line(contactList);
        } gap(contactList,24);
    }
    /**
     * Looks up contactId in the active contact list and returns null when it is absent, for
     * example after the contact was deleted elsewhere.
     */
    UiState.Contact contact() { for (UiState.Contact c : contacts()) if (c.id == contactId) return c; return null; }
    /**
     * If the contact is missing while the real phone is still loading, an empty shell is shown
     * until the reload redraws; if it is missing otherwise, the page returns to the tab root. Each
     * number gets its own call button, and recent calls are matched with PhoneNumberUtils.compare.
     * After deletion the page returns to the contacts tab root.
     */
    void contactPage() { UiState.Contact c = contact(); if (c == null) { if (realPhone() && contactsLoading) { header("联系人详情", null, null); scroll(); return; } page = ""; render(); return; } header("联系人详情", "编辑", () -> open("contactEdit")); LinearLayout v = scroll(); gap(v,18); LinearLayout top=col(); top.setGravity(Gravity.CENTER); TextView avatar=bold(c.name.substring(0,1),40,GREEN);avatar.setGravity(Gravity.CENTER);avatar.setBackground(shape(PALE,0,50));top.addView(avatar,new LinearLayout.LayoutParams(dp(88),dp(88)));gap(top,19);top.addView(bold(c.name,27,INK));v.addView(top);gap(v,24); List<String> numbers = realPhone() ? c.numbers : Collections.singletonList(c.phone); if (numbers.isEmpty()) note(v, "未添加电话号码，可点右上角编辑添加。"); for (String number : numbers) { note(v, "电话号码");TextView t=bold(UiState.format(number),23,INK);v.addView(t);gap(v,12);v.addView(action("拨打电话","phone",GREEN,()->{digits=number;open("call");}));gap(v,22);} line(v);label(v,"最近通话");boolean any=false;for(UiState.History h:data.history)if (numbers.stream().anyMatch(n -> android.telephony.PhoneNumberUtils.compare(n, h.phone))){setting(v,h.type.equals("已拨出")?"out":"in",h.type,h.time,h.duration,null);line(v);any=true;}if(!any)note(v,"暂无与此联系人的通话记录");gap(v,32);v.addView(textAction("删除联系人",RED,()->{if(!requestContacts(true))return;confirm("删除联系人？",realPhone()?"将从系统通讯录删除“"+c.name+"”，账户同步可能同步删除其他设备上的联系人。通话记录保留。":"将删除本地示例联系人，通话记录保留。","删除",()->deleteContacts(Collections.singleton(c.id),()->{save();page="";tab="联系人";backstack.clear();render();}));}));gap(v,16);}

    /**
     * On the real phone, an existing id that is not in the loaded list shows a placeholder and a
     * permission button instead of a form, so a stale id never opens a blank new-contact form.
     */
    void contactForm() { UiState.Contact c=contact(); if(realPhone()&&contactId>=0&&c==null){header("编辑联系人",null,null);LinearLayout v=scroll();if(!contactsLoading)note(v,"联系人不可用，请返回列表刷新");if(!contactPermission(false))v.addView(textAction("允许访问系统通讯录",GREEN,()->requestContacts(false)));return;}header(c==null?"新建联系人":"编辑联系人",null,null);LinearLayout v=scroll();label(v,"联系人信息");EditText name=input(v,"name","姓名",c==null?"":c.name,InputType.TYPE_CLASS_TEXT);List<EditText> numbers=new ArrayList<>();
        // One phone field per existing number, at least one, and more if restored keys such as
        // phone2 exist; for example, restored phone0 and phone2 give count 3. A new contact's
        // fields default to the dialer digits.
        List<String> initial = c==null ? Collections.emptyList() : realPhone() ? c.numbers : Collections.singletonList(c.phone); int count=Math.max(1,initial.size()); if(restoreFields!=null)for(String key:restoreFields.keySet())if(key.matches("phone[0-9]+"))count=Math.max(count,Integer.parseInt(key.substring(5))+1); for(int i=0;i<count;i++)numbers.add(input(v,"phone"+i,"电话号码 "+(i+1),i<initial.size()?initial.get(i):c==null?digits:"",InputType.TYPE_CLASS_PHONE));
        // "Add number" appends a field named with the next index. Saving reads every phone field
        // and, for a new contact, resets the backstack to the tab root so back from the detail
        // page returns to the list.
        if(realPhone()){LinearLayout box=col();v.addView(box);v.addView(textAction("添加号码",GREEN,()->numbers.add(input(box,"phone"+numbers.size(),"电话号码 "+(numbers.size()+1),"",InputType.TYPE_CLASS_PHONE))));}gap(v,10);v.addView(action("保存联系人",null,GREEN,()->{if(!requestContacts(true))return;String n=name.getText().toString();List<String> phones=new ArrayList<>();for(EditText field:numbers)phones.add(field.getText().toString());java.util.function.Consumer<Long> done=id->{contactId=id;save();hideKeyboard();if(c==null){backstack.clear();backstack.push("");}page="contact";tab="联系人";render();toast("联系人已保存");};
        // The real phone writes all numbers through writeContacts; the sample build saves only the
        // first number, and a validation error is shown on the name field.
        if(realPhone()){writeContacts(()->SystemContacts.save(getContentResolver(),c,n,phones),done);}else try{done.accept(data.saveContact(c==null?-1:c.id,n,phones.get(0)).id);}catch(IllegalArgumentException e){name.setError(e.getMessage());}}));}
    /**
     * Shows the call log entry for historyId, or goes back if it no longer exists. Deleting it
     * removes only the system call-log row, then saves and goes back.
     */
    void historyPage() { UiState.History h=null; for(UiState.History x:data.history)if(x.id==historyId)h=x; if(h==null){back();return;} header("通话详情",null,null); LinearLayout v=scroll(); gap(v,24); v.addView(bold(h.name.isEmpty()?UiState.format(h.phone):h.name,27,INK)); note(v,UiState.format(h.phone)); gap(v,20); UiState.History call=h; v.addView(action("拨打电话","phone",GREEN,()->{digits=call.phone;open("call");})); gap(v,24); setting(v,"phone",h.type,h.time,h.duration,null); if(platform!=null)platform.historyLink(v,h.id); gap(v,12); setting(v,"plus","新建联系人",null,null,()->{digits=call.phone;contactId=-1;open("contactEdit");}); gap(v,24); v.addView(textAction("删除通话记录",RED,()->confirm("删除这条通话记录？","仅删除系统通话记录，防护记录中的录音和文本保留。","删除",()->{deletePhoneHistory(Collections.singleton(call.id));save();back();}))); }
    /**
     * Strips spaces, brackets, hyphens and dots, then requires an optional leading "+" and 1–24 of
     * digits, "*" or "#"; for example "(138) 0000-5678" becomes "13800005678". The real phone
     * needs the default-dialer role and call permissions before placeCall; a missing permission
     * stores the number in pendingNumber for request code 21.
     */
    void dialPreview() { String n=digits.replaceAll("[\\s()\\-.]",""); if(!n.matches("\\+?[0-9*#]{1,24}")){toast("请输入有效号码");return;} if(!realPhone()){startActivity(new Intent(this,CallActivity.class).putExtra("number",n));return;} TelecomManager telecom=getSystemService(TelecomManager.class); if(!getPackageName().equals(telecom.getDefaultDialerPackage())){requestDialer();return;} if(checkSelfPermission(Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED){pendingNumber=n;requestPermissions(new String[]{Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE},21);return;} try{telecom.placeCall(Uri.fromParts("tel",n,null),new Bundle());}catch(RuntimeException e){toast("拨号未成功，请检查 SIM 卡和电话权限");}}
    /**
     * API 29 and later asks for the dialer role through RoleManager; older versions use the
     * change-default-dialer intent. Both use request code 20.
     */
    void requestDialer(){if(Build.VERSION.SDK_INT>=29)startActivityForResult(getSystemService(android.app.role.RoleManager.class).createRequestRoleIntent(android.app.role.RoleManager.ROLE_DIALER),20);else startActivityForResult(new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,getPackageName()),20);}
    /**
     * A new intent on the running activity is stored as the current intent, applied, and rendered.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);applyDialIntent(intent);render();}
    /**
     * Applies an incoming intent's navigation request: open the account tab, show the call
     * history, or put a dialed number into the keypad.
     */
    void applyDialIntent(Intent intent){
        String platformPage=intent.getStringExtra("platform_page");
        if(realPhone()&&("my".equals(platformPage)||"account".equals(platformPage))){
            // The extra is removed so the same intent is not applied again later.
            tab="我的";page="";backstack.clear();intent.removeExtra("platform_page");return;
        }
        if(ACTION_HISTORY.equals(intent.getAction())){
            tab="电话";page="";digits="";query="";keypad=false;missed=false;callSearch=false;selecting=false;selected.clear();backstack.clear();
            // The action is cleared so a later re-read of this intent does not reset the UI again.
            if(realPhone())loadPhoneHistory();intent.setAction(null);
        }else if(Intent.ACTION_DIAL.equals(intent.getAction())){
            // Only "tel:" URIs fill the digits; any ACTION_DIAL still shows the dialer keypad.
            Uri uri=intent.getData();if(uri!=null&&"tel".equals(uri.getScheme()))digits=uri.getSchemeSpecificPart();tab="电话";page="";keypad=true;
        }
    }
    /**
     * ProtectionSettings handles its own request codes first. Code 21 dials pendingNumber only if
     * both call permissions were granted; 22 reloads the call log; 25 starts recording only while
     * still on the voice-clone page; 23 reloads contacts without redrawing an open edit form.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(ProtectionSettings.permissionResult(this,code,results))return;if(code==21){String n=pendingNumber;pendingNumber=null;if(n!=null&&results.length==2&&results[0]==PackageManager.PERMISSION_GRANTED&&results[1]==PackageManager.PERMISSION_GRANTED){digits=n;dialPreview();}else toast("未获得拨号权限");}else if(code==22){loadPhoneHistory();render();}else if(code==25){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED&&platform!=null&&page.equals("clone"))platform.record();else toast("未获得录音权限");}else if(code==23){loadSystemContacts();if(!page.equals("contactEdit"))render();}}
    /**
     * Launches CallActivity with the current digits and clears page, so the next render shows the
     * tab root.
     */
    void callPreview() { startActivity(new Intent(this,CallActivity.class).putExtra("number",digits)); page=""; }

    /**
     * Clears data.history and, if call-log permission is granted, refills it synchronously on the
     * calling thread from the system call log in its default sort order.
     */
    void loadPhoneHistory() {
        data.history.clear(); if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return;
        Toast load = loadingToast("正在读取通话记录…");
        try (Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID,
                CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                CallLog.Calls.DURATION}, null, null, CallLog.Calls.DEFAULT_SORT_ORDER)) {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            // At most 200 entries are read; a null cursor ends the loop at once.
            for (int i = 0; c != null && c.moveToNext() && i < 200; i++) {
                int type = c.getInt(3); long seconds = c.getLong(5);
                String number = c.getString(1), name = c.getString(2);
                // Outgoing, missed and rejected types get their own labels; every other type
                // counts as answered. Duration is shown as mm:ss, for example 138 s gives "02:18",
                // and 0 s gives the "not connected" label. A null number gets a placeholder label.
                data.history.add(new UiState.History(c.getLong(0), name == null ? "" : name, number == null ? "号码不可见" : number,
                        type == CallLog.Calls.OUTGOING_TYPE ? "已拨出" : type == CallLog.Calls.MISSED_TYPE ? "未接来电" :
                        type == CallLog.Calls.REJECTED_TYPE ? "已拒接" : "已接听",
                        format.format(new Date(c.getLong(4))), seconds == 0 ? "未接通"
                        : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)));
            }
        } catch (RuntimeException exception) { toast("暂时无法读取系统通话记录"); }
        finally { finishLoading(load); }
    }
    /**
     * The sample build removes ids from UiState. The real phone needs WRITE_CALL_LOG, deletes each
     * row by _id, and reloads the log whether or not a delete fails.
     */
    void deletePhoneHistory(Set<Long> ids) {
        if (!realPhone()) { data.deleteHistory(ids); return; }
        if (checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) { toast("尚未获得通话记录删除权限"); return; }
        try { for (long id : ids) getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id=?", new String[]{Long.toString(id)});
            loadPhoneHistory();
        } catch (RuntimeException exception) { toast("部分记录未能删除，请重试"); loadPhoneHistory(); }
    }

    /**
     * Pages that need an account open the login page instead while logged out; the login page is
     * not followed by the target page.
     */
    void requireAccount(String next) { if (data.loggedIn) open(next); else open("login"); }
    PlatformPages platform; AppUpdater updater;
    /**
     * Protection tab: platform status on the real phone, a login card or the live status banner,
     * and entries to the protected sub-pages.
     */
    void protectionPage(){
        header("通话防护",null,null);LinearLayout v=scroll();
        // Only reached when platform is non-null, because it exists exactly when realPhone() is
        // true.
        if(realPhone())platform.status(v);
        if(!data.loggedIn){LinearLayout loginCard=card(v,PALE);pad(loginCard,16,16);loginCard.addView(action("登录 / 注册",null,GREEN,()->open("login")));gap(v,16);}
        else{protectionStatusCard(v);gap(v,14);}
        LinearLayout settings=card(v,Color.WHITE);
        setting(settings,"phone","号码规则",null,null,()->requireAccount("rules"));line(settings);
        setting(settings,"voice","音色设置",null,null,()->{draftVoice=data.voice;requireAccount("voice");});line(settings);
        setting(settings,"settings","应答设置",null,null,()->requireAccount("responses"));line(settings);
        setting(settings,"user","机主信息",null,null,()->requireAccount("personal"));line(settings);
        setting(settings,"document","防护记录",null,null,()->requireAccount("records"));
    }
    /**
     * Dark banner with the animated aura, the protection switch and the call-forwarding switch.
     */
    void protectionStatusCard(LinearLayout parent){
        LinearLayout banner=row();pad(banner,16,16);GradientDrawable bannerShape=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF123F37,0xFF082921,0xFF073B2E});bannerShape.setCornerRadius(dp(20));bannerShape.setStroke(dp(1),0xFF21624C);banner.setBackground(bannerShape);parent.addView(banner,new LinearLayout.LayoutParams(-1,-2));
        ProtectionAura aura=new ProtectionAura(this,data.protection);protectionAura=aura;
        banner.addView(aura,new LinearLayout.LayoutParams(dp(64),dp(64)));
        LinearLayout texts=col();LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,-2,1);textParams.leftMargin=dp(8);banner.addView(texts,textParams);
        LinearLayout switchRow=row();TextView protectionTitle=bold(data.protection?"防护已开启":"防护未开启",18,Color.WHITE);switchRow.addView(protectionTitle,new LinearLayout.LayoutParams(0,-2,1));Switch protectionSwitch=protectionSwitch(protectionTitle.getText().toString(),data.protection);switchRow.addView(protectionSwitch);texts.addView(switchRow);
        View divider=new View(this);divider.setBackgroundColor(0xFF24584A);texts.addView(divider,new LinearLayout.LayoutParams(-1,dp(1)));
        LinearLayout forwardingRow=row();LinearLayout forwardTexts=col();forwardTexts.addView(text("呼叫转移",16,0xFFD1EADD));
        // While a forwarding change waits for the carrier, both switches are disabled, so
        // protection and forwarding cannot change in the middle of it.
        boolean forwardingBusy=realPhone()&&ProtectionSettings.forwardingBusy;
        boolean forwardingKnown=!realPhone()||ProtectionSettings.forwardingKnown(this);
        // A click first resets the switch to the stored state, so it shows the new state only
        // after the change succeeds. An on switch turns forwarding off; an off switch opens the
        // setup dialog.
        if(forwardingBusy||!forwardingKnown)forwardTexts.addView(text(forwardingBusy?"等待运营商确认":"状态未确认",11,0xFFB3C8C0));forwardingRow.addView(forwardTexts,new LinearLayout.LayoutParams(0,-2,1));Switch forwardingSwitch=protectionSwitch("呼叫转移",realPhone()?ProtectionSettings.forwardingEnabled(this):data.forwarding);forwardingSwitch.setOnClickListener(view->{boolean forwardingOn=realPhone()?ProtectionSettings.forwardingEnabled(this):data.forwarding;forwardingSwitch.setChecked(forwardingOn);if(forwardingOn)changeForwarding(false,data.target,data.waitSeconds);else forwardingDialog();});forwardingSwitch.setEnabled(!forwardingBusy);forwardingRow.addView(forwardingSwitch);texts.addView(forwardingRow);
        // A failed protection change shows the exception message and redraws, which puts the
        // switch back to the stored value.
        protectionSwitch.setEnabled(!forwardingBusy);protectionSwitch.setOnCheckedChangeListener((b,check)->{try{data.setProtection(check);save();if(realPhone()){ProtectionSettings.setEnabled(this,check);platform.refresh();}protectionTitle.setText(check?"防护已开启":"防护未开启");protectionSwitch.setContentDescription(protectionTitle.getText());aura.setActive(check);if(!realPhone())forwardingSwitch.setChecked(data.forwarding);}catch(Exception exception){toast(exception.getMessage());render();}});
    }
    /**
     * Switch styled for the dark banner: white thumb, with a green track when on and a grey-green
     * track when off.
     */
    Switch protectionSwitch(String description,boolean checked){Switch toggle=new Switch(this);toggle.setContentDescription(description);toggle.setChecked(checked);toggle.setMinimumWidth(dp(48));toggle.setMinimumHeight(dp(48));toggle.setThumbTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));toggle.setTrackTintList(new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_checked},{}},new int[]{0xFF29CF7A,0xFF69867D}));return toggle;}
    /**
     * Dialog to choose the forwarding number and no-answer delay.
     */
    void forwardingDialog(){LinearLayout form=col();pad(form,20,12);EditText target=new EditText(this);target.setHint("转移到的电话号码");target.setInputType(InputType.TYPE_CLASS_PHONE);target.setText(data.target);form.addView(target);
        // The spinner index comes from the stored delay: index = clamp(waitSeconds / 5 − 1, 0, 5);
        // for example, 20 seconds gives index 3.
        note(form,"无人接听时转到该号码。运营商可能收取通话费用。");Spinner waitSpinner=new Spinner(this);waitSpinner.setContentDescription("无人接听等待时间");waitSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"5 秒后转移","10 秒后转移","15 秒后转移","20 秒后转移","25 秒后转移","30 秒后转移"}));waitSpinner.setSelection(Math.max(0,Math.min(5,data.waitSeconds/5-1)));form.addView(waitSpinner);
        // The positive button's listener is replaced after showing so a validation error keeps the
        // dialog open. The number must pass UiState.phone, must not equal the account number, and
        // must yield a valid forwarding code for the chosen delay before forwarding is enabled.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("开启无人接听转移").setView(form).setNegativeButton("取消",null).setNeutralButton("关闭已有转移",(d,w)->changeForwarding(false,data.target,data.waitSeconds)).setPositiveButton("确认开启",null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{try{String forwardingTarget=UiState.phone(target.getText().toString());if(PhoneNumberUtils.compare(forwardingTarget,data.account))throw new IllegalArgumentException("转移号码不能是本机账号号码");int wait=(waitSpinner.getSelectedItemPosition()+1)*5;UiState.noReplyForwardingCode(forwardingTarget,wait);dialog.dismiss();hideKeyboard();changeForwarding(true,forwardingTarget,wait);}catch(IllegalArgumentException exception){target.setError(exception.getMessage());}}));dialog.show();}
    /**
     * Target and delay are stored only when enabling, so turning forwarding off keeps the last
     * target. The real phone hands off to ProtectionSettings; the sample build flips the flag and
     * redraws.
     */
    void changeForwarding(boolean enabled,String forwardingTarget,int waitSeconds){if(enabled){data.target=forwardingTarget;data.waitSeconds=waitSeconds;save();}if(realPhone()){ProtectionSettings.setForwarding(this,enabled,forwardingTarget,waitSeconds);}else try{data.setForwarding(enabled);save();render();}catch(IllegalArgumentException exception){toast(exception.getMessage());render();}}
    /**
     * The real phone uses the platform's package card; the sample shows a fixed example package.
     */
    void packageCard(LinearLayout parent,boolean current){if(realPhone()){platform.packageCard(parent,current);return;}LinearLayout box=card(parent,current?PALE:Color.WHITE);pad(box,14,12);box.addView(text(current?"通话套餐":"套餐剩余",14,MUTED));gap(box,7);LinearLayout heading=row();heading.addView(bold("120 分钟",27,INK),new LinearLayout.LayoutParams(0,-2,1));TextView buy=textAction("购买套餐",GREEN,()->open("packages"));buy.setBackground(shape(0,GREEN,24));heading.addView(buy);box.addView(heading);note(box,"有效期至 2026.10.15");if(current){line(box);setting(box,null,"查看套餐与用量",null,null,()->open("packages"));}}
    /**
     * Selections not in the whitelist any more are dropped, and an empty whitelist leaves edit
     * mode; the header's right action toggles editing.
     */
    void rulesPage(){root.setBackgroundColor(0xFFF2F7F4);selectedRules.retainAll(data.whitelist);if(data.whitelist.isEmpty())editingRules=false;header("号码规则",editingRules?"取消":data.whitelist.isEmpty()?null:"编辑",()->editRules(!editingRules));LinearLayout content=scroll();rulesScroll=(ScrollView)content.getParent();rulesScroll.setId(0x7E000001);LinearLayout toolbar=row();pad(toolbar,4,4);toolbar.setMinimumHeight(dp(52));toolbar.addView(text(editingRules?"已选 "+selectedRules.size()+" 项":"白名单",14,MUTED),new LinearLayout.LayoutParams(0,-2,1));if(editingRules){boolean allSelected=selectedRules.containsAll(data.whitelist);toolbar.addView(textAction(allSelected?"取消全选":"全选",GREEN,()->{if(allSelected)selectedRules.clear();else selectedRules.addAll(data.whitelist);renderRulesAtPosition();}));}else toolbar.addView(text(data.whitelist.size()+" 个号码",13,MUTED));
        // Dividers are indented so they start after the 40 dp avatar column.
        content.addView(toolbar);LinearLayout list=card(content,Color.WHITE);list.setBackground(shape(Color.WHITE,0,18));list.setClipToOutline(true);if(data.whitelist.isEmpty())empty(list,"暂无白名单号码","");boolean first=true;for(String number:data.whitelist){if(!first){View divider=new View(this);divider.setBackgroundColor(0xFFEDF2EF);LinearLayout.LayoutParams dividerLp=new LinearLayout.LayoutParams(-1,dp(1));dividerLp.leftMargin=dp(72);dividerLp.rightMargin=dp(16);list.addView(divider,dividerLp);}
            LinearLayout row=row();LinearLayout texts=col();pad(row,16,14);row.setMinimumHeight(dp(78));boolean selected=selectedRules.contains(number);
            String formattedNumber=UiState.format(number);String name=nameFor(number);View lead;
            if(editingRules){CheckBox check=new CheckBox(this);check.setChecked(selected);check.setButtonTintList(android.content.res.ColorStateList.valueOf(GREEN));check.setClickable(false);check.setFocusable(false);check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);lead=check;}
            else{FrameLayout avatar=new FrameLayout(this);avatar.setBackground(shape(0xFFE9F5ED,0,14));View symbol;if(name.equals(formattedNumber))symbol=new UiIcon(this,"phone",0xFF39986A);else{TextView initial=bold(name.substring(0,1),16,0xFF39986A);initial.setGravity(Gravity.CENTER);symbol=initial;}avatar.addView(symbol,new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER));avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);lead=avatar;}
            LinearLayout.LayoutParams leadParams=new LinearLayout.LayoutParams(dp(40),dp(40));leadParams.rightMargin=dp(14);row.addView(lead,leadParams);
            // Tap and long press both go through selectRule, so either one enters edit mode; in
            // edit mode the row is announced as a checkable item.
            TextView primary=text(name,17,INK);primary.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));texts.addView(primary);if(!name.equals(formattedNumber)){primary.setMaxLines(1);primary.setEllipsize(TextUtils.TruncateAt.END);gap(texts,5);texts.addView(text(formattedNumber,13,MUTED));}row.addView(texts,new LinearLayout.LayoutParams(0,-2,1));ripple(row,selected?PALE:Color.WHITE,0,0);row.setSelected(selected);click(row,(selected?"已选 ":"选择 ")+number,()->selectRule(number));row.setOnLongClickListener(v->{selectRule(number);return true;});if(editingRules)row.setAccessibilityDelegate(new View.AccessibilityDelegate(){public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(host,info);info.setCheckable(true);info.setChecked(selected);}});list.addView(row);first=false;}
        // The footer shows a delete button for the selection in edit mode and an add-number button
        // otherwise.
        gap(content,16);LinearLayout footer=col();pad(footer,20,14);if(editingRules){LinearLayout delete=action("删除（"+selectedRules.size()+"）","trash",selectedRules.isEmpty()?0xFFC4CFC8:RED,this::deleteRules);delete.setEnabled(!selectedRules.isEmpty());footer.addView(delete);}else footer.addView(action("添加号码","plus",GREEN,this::addRuleDialog));root.addView(footer);}
    /**
     * The scroll offset is read before render replaces rulesScroll, then applied to the new
     * ScrollView after layout.
     */
    void renderRulesAtPosition(){int y=rulesScroll==null?0:rulesScroll.getScrollY();render();rulesScroll.post(()->rulesScroll.scrollTo(0,y));}
    void editRules(boolean editing){editingRules=editing;selectedRules.clear();renderRulesAtPosition();}
    /**
     * The first selection enters edit mode with an empty set; selecting a number again removes it.
     */
    void selectRule(String number){if(!editingRules){editingRules=true;selectedRules.clear();}if(!selectedRules.add(number))selectedRules.remove(number);renderRulesAtPosition();}
    /**
     * The selection is copied before the dialog, so the confirmed deletion and the toast count use
     * the same numbers.
     */
    void deleteRules(){if(selectedRules.isEmpty())return;Set<String> selected=new LinkedHashSet<>(selectedRules);confirm("删除这 "+selected.size()+" 个白名单号码？","移出后，防护开启且 AI 可用时将由 AI 接听。","删除",()->{data.whitelist.removeAll(selected);save();editRules(false);toast("已移除 "+selected.size()+" 个号码");});}
    /**
     * Returns the first contact whose primary or any other number matches by
     * PhoneNumberUtils.compare, else the formatted number itself.
     */
    String nameFor(String number){for(UiState.Contact contact:contacts())if(PhoneNumberUtils.compare(contact.phone,number)||contact.numbers.stream().anyMatch(n->PhoneNumberUtils.compare(n,number)))return contact.name;return UiState.format(number);}
    /**
     * Picking from contacts lists one entry per number, so a contact with two numbers appears
     * twice; the manual path validates with UiState.phone and keeps the dialog open on error.
     */
    void addRuleDialog(){new AlertDialog.Builder(this).setTitle("添加号码").setItems(new String[]{"从联系人选择","输入电话号码"},(d,w)->{if(w==0){if(!requestContacts(false))return;List<UiState.Contact> entries=new ArrayList<>();for(UiState.Contact c:searchContacts(""))for(String n:realPhone()?c.numbers:Collections.singletonList(c.phone))entries.add(new UiState.Contact(c.id,c.name,n,c.group));if(entries.isEmpty()){toast("暂无联系人，请手动输入");return;}String[] labels=new String[entries.size()];for(int i=0;i<entries.size();i++)labels[i]=entries.get(i).name+"  "+UiState.format(entries.get(i).phone);new AlertDialog.Builder(this).setTitle("选择联系人").setItems(labels,(d2,i)->addRule(entries.get(i).phone)).setNegativeButton("取消",null).show();}
        else{LinearLayout form=col();pad(form,20,10);EditText input=new EditText(this);input.setHint("电话号码");input.setInputType(InputType.TYPE_CLASS_PHONE);form.addView(input);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("添加号码").setView(form).setNegativeButton("取消",null).setPositiveButton("添加",null).create();dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b->{try{String n=UiState.phone(input.getText().toString());dialog.dismiss();addRule(n);}catch(Exception e){input.setError(e.getMessage());}}));dialog.show();}}).setNegativeButton("取消",null).show();}
    /**
     * addRule returning false means the number is already in the whitelist; an
     * IllegalArgumentException message is shown as a toast.
     */
    void addRule(String number){try{if(!data.addRule(number)){toast("该号码已在白名单中");return;}save();render();toast("已加入白名单");}catch(IllegalArgumentException e){toast(e.getMessage());}}
    /**
     * The sample voice picker edits draftVoice and writes it to data.voice only on save, so
     * leaving the page discards the choice.
     */
    void voicePage(){if(realPhone()){platform.voicePage();return;}if(draftVoice.isEmpty())draftVoice=data.voice;header("音色设置",null,null);LinearLayout v=scroll();label(v,"平台音色");note(v,"选择一种声音用于 AI 接听");String[][] voices={{"自然女声","清晰、平和"},{"沉稳男声","自然、稳重"}};for(String[] voice:voices){LinearLayout item=row();pad(item,12,14);item.setBackground(shape(voice[0].equals(draftVoice)?PALE:Color.WHITE,LINE,12));RadioButton radio=new RadioButton(this);radio.setChecked(voice[0].equals(draftVoice));radio.setButtonTintList(android.content.res.ColorStateList.valueOf(GREEN));radio.setClickable(false);radio.setFocusable(false);item.addView(radio,new LinearLayout.LayoutParams(dp(42),dp(48)));LinearLayout texts=col();texts.addView(bold(voice[0],17,INK));gap(texts,5);texts.addView(text(voice[1],13,MUTED));item.addView(texts,new LinearLayout.LayoutParams(0,-2,1));item.addView(iconButton("play","试听"+voice[0],INK,()->toast("音色试听将在接入语音服务后提供")));click(item,"选择"+voice[0],()->{draftVoice=voice[0];render();});v.addView(item);gap(v,10);}label(v,"我的声音");LinearLayout cloneCard=card(v,Color.WHITE);setting(cloneCard,"voice","复刻自己的声音","录制一段语音，创建个人音色",null,()->open("clone"));note(cloneCard,"每次复刻单独收费，成功后扣除次数\n使用时仅扣 AI 通话套餐时长");gap(v,35);v.addView(action("保存音色",null,GREEN,()->{data.voice=draftVoice;save();toast("音色选择已保存到本机");back();}));note(v,"试听不会切换当前音色");}
    /**
     * All three texts are required; the opening and closing are limited to 500 characters and the
     * rules to 12000 before saving to the sample data.
     */
    void responsesPage(){if(realPhone()){platform.responsesPage();return;}header("应答设置",null,null);LinearLayout v=scroll();label(v,"开场白");EditText opening=input(v,"opening","输入开场白",data.opening,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);label(v,"应答规则");EditText rules=input(v,"rules","输入应答规则",data.instructions,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);rules.setMinLines(3);label(v,"结束语");EditText closing=input(v,"closing","输入结束语",data.closing,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);v.addView(action("保存设置",null,GREEN,()->{if(opening.length()==0||closing.length()==0||rules.length()==0){toast("请填写开场白、应答规则和结束语");return;}if(opening.length()>500||closing.length()>500||rules.length()>12000){toast("开场白和结束语最多 500 字，应答规则最多 12000 字");return;}data.opening=opening.getText().toString();data.instructions=rules.getText().toString();data.closing=closing.getText().toString();save();hideKeyboard();toast("应答设置已保存到本机");back();}));gap(v,16);}
    /**
     * The owner name is trimmed and must be 1–40 characters.
     */
    void personalPage(){if(realPhone()){platform.personalPage();return;}header("机主信息",null,null);LinearLayout v=scroll();label(v,"应答资料");EditText owner=input(v,"owner","机主姓名",data.owner,InputType.TYPE_CLASS_TEXT);note(v,"用于通话应答中的姓名核对，请填写你希望使用的姓名。");gap(v,16);v.addView(action("保存信息",null,GREEN,()->{String value=owner.getText().toString().trim();if(value.isEmpty()||value.length()>40){owner.setError("请输入 1–40 个字的姓名");return;}data.owner=value;save();hideKeyboard();back();}));}
    /**
     * The sample list has one fixed record until ProtectionRecord reports it deleted for the
     * "preview" user, after which the empty state is shown.
     */
    void recordsPage(){
        if(realPhone()){platform.recordsPage();return;}
        boolean empty=ProtectionRecord.deleted(this,"preview","sample");
        LinearLayout list=recordList("preview",empty?Collections.emptyList():Collections.singletonList("sample"),"本地记录 · 示例内容",null);
        if(empty){empty(list,"暂无防护记录","AI 接听后可在这里查看");return;}
        protectionRecordRow(list,"138 0000 5678","今天 09:30 · 通话时长 02:18","preview","sample",()->open("record"));
        line(list);
    }
    /**
     * Shared records-list frame: it resets selection when the user changes, drops selections no
     * longer present, and sets the header action to cancel in edit mode, to refresh when refresh
     * is given, or to nothing.
     */
    LinearLayout recordList(String userId,Collection<String> records,String description,Runnable refresh){
        if(!recordsSelectionUser.equals(userId)){editingRecords=false;selectedRecords.clear();recordsSelectionUser=userId;}
        selectedRecords.retainAll(records);if(records.isEmpty())editingRecords=false;
        header("防护记录",editingRecords?"取消":refresh==null?null:"刷新",editingRecords?()->editRecords(false):refresh);
        // Fixed ids let the framework save and restore the scroll position of these ScrollViews
        // across recreation.
        LinearLayout content=scroll();recordsScroll=(ScrollView)content.getParent();recordsScroll.setId(0x7E000002);
        if(records.isEmpty())return content;
        LinearLayout toolbar=row();
        toolbar.addView(text(editingRecords?"已选 "+selectedRecords.size()+" 项":description,14,MUTED),new LinearLayout.LayoutParams(0,dp(48),1));
        if(editingRecords){
            boolean allSelected=selectedRecords.containsAll(records);
            toolbar.addView(textAction(allSelected?"取消全选":"全选",GREEN,()->{if(allSelected)selectedRecords.clear();else selectedRecords.addAll(records);renderRecordsAtPosition();}));
        }else toolbar.addView(textAction("编辑",GREEN,()->editRecords(true)));
        content.addView(toolbar);
        if(editingRecords){
            LinearLayout footer=col();pad(footer,18,12);
            // The delete button is greyed out and disabled while nothing is selected or a deletion
            // is running.
            LinearLayout delete=action("删除（"+selectedRecords.size()+"）","trash",selectedRecords.isEmpty()||recordsDeleting?0xFFBFC5CB:RED,()->deleteSelectedRecords(userId));
            delete.setEnabled(!selectedRecords.isEmpty()&&!recordsDeleting);footer.addView(delete);root.addView(footer);
        }
        return content;
    }
    /**
     * Like the rules version, but checks for null because render may leave the records page.
     */
    void renderRecordsAtPosition(){int y=recordsScroll==null?0:recordsScroll.getScrollY();render();if(recordsScroll!=null)recordsScroll.post(()->{if(recordsScroll!=null)recordsScroll.scrollTo(0,y);});}
    void editRecords(boolean editing){editingRecords=editing;selectedRecords.clear();renderRecordsAtPosition();}
    /**
     * Selection changes are ignored while a deletion runs, so the set being deleted cannot change
     * under it.
     */
    void selectRecord(String recordUid){if(recordsDeleting)return;if(!editingRecords){editingRecords=true;selectedRecords.clear();}if(!selectedRecords.add(recordUid))selectedRecords.remove(recordUid);renderRecordsAtPosition();}
    void deleteSelectedRecords(String userId){
        if(recordsDeleting||selectedRecords.isEmpty())return;Set<String> selected=new LinkedHashSet<>(selectedRecords);
        confirm("删除这 "+selected.size()+" 条防护记录？","同时删除所选记录的本机录音和文本，删除后无法恢复。系统通话记录与通话用量保留。","删除",()->{
            // State is checked again when the user confirms: the records page must still show the
            // same user, and on the real phone that user must still be logged in and match the
            // platform user id.
            if(recordsDeleting||!page.equals("records")||!userId.equals(recordsSelectionUser)||realPhone()&&(!data.loggedIn||!userId.equals(platform.config.optString("user_id"))))return;
            recordsDeleting=true;renderRecordsAtPosition();Toast progress=loadingToast("正在删除防护记录…");
            (platform==null?contactsWorker:platform.worker).execute(()->{
                // Deletes on a worker thread and counts successes, so partial failures can be
                // reported.
                int deleted=0;for(String id:selected)if(ProtectionRecord.delete(this,userId,id))deleted++;
                int count=deleted;runOnUiThread(()->{
                    recordsDeleting=false;finishLoading(progress);if(isDestroyed())return;
                    // The selection is cleared only if the same user's list is still shown;
                    // otherwise a newer selection is left alone.
                    if(userId.equals(recordsSelectionUser)){selectedRecords.removeAll(selected);editingRecords=false;if(page.equals("records"))renderRecordsAtPosition();}
                    toast(count==selected.size()?"已删除 "+count+" 条防护记录":"已删除 "+count+" 条，另有 "+(selected.size()-count)+" 条未完整删除");
                });
            });
        });
    }
    /**
     * In edit mode a checkbox is put in front of a plain row and taps toggle selection. Otherwise
     * the row opens the record, a long press starts selection, and the trash button deletes this
     * record after confirmation.
     */
    void protectionRecordRow(LinearLayout parent,String title,String detail,String userId,String recordUid,Runnable open){
        if(editingRecords){
            boolean selected=selectedRecords.contains(recordUid);LinearLayout row=setting(parent,null,title,detail,null,null);
            CheckBox check=new CheckBox(this);check.setChecked(selected);check.setButtonTintList(android.content.res.ColorStateList.valueOf(GREEN));check.setClickable(false);check.setFocusable(false);check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(check,0,new LinearLayout.LayoutParams(dp(42),dp(48)));ripple(row,selected?PALE:0,0,12);click(row,(selected?"已选 ":"选择 ")+title+" "+detail,()->selectRecord(recordUid));row.setSelected(selected);return;
        }
        LinearLayout row=setting(parent,"shield",title,detail,null,open);row.setOnLongClickListener(v->{selectRecord(recordUid);return true;});
        row.addView(iconButton("trash","删除防护记录 "+title+" "+detail,RED,()->confirm("删除这条防护记录？",title+"\n"+detail+"\n\n删除本机防护记录及其录音和文本，系统通话记录与通话用量保留。","删除",()->{if(ProtectionRecord.delete(this,userId,recordUid))render();else toast("删除失败，请重试");})),new LinearLayout.LayoutParams(dp(48),dp(48)));
    }
    /**
     * Sample detail page with fixed example text and two chat turns.
     */
    void recordPage(){if(realPhone()){platform.recordPage();return;}root.setBackgroundColor(0xFFF3F7F5);header("防护详情",null,null);LinearLayout v=scroll();pad(v,20,12);v.addView(bold("138 0000 5678",26,INK));note(v,"今天 09:30 · AI 接听 · 示例");gap(v,14);LinearLayout audio=card(v,Color.WHITE);pad(audio,18,16);audio.addView(bold("通话录音",18,INK));note(audio,"示例记录暂无录音文件");gap(v,24);v.addView(bold("对话文本",18,INK));gap(v,18);String[][] turns={{"来电方 · 约 00:02","你好，请明天再联系。"},{"小安 · 约 00:04","好的，我会记录你的来意。"}};for(String[] turn:turns)conversationTurn(v,turn[0].startsWith("来电方"),turn[0],turn[1]);}
    /**
     * Caller turns have the avatar on the left and white bubbles; the other side's turns have the
     * avatar on the right and green bubbles. The bubble tail is a small square rotated 45 degrees
     * behind the bubble edge.
     */
    void conversationTurn(LinearLayout parent,boolean caller,String name,String text){LinearLayout row=row();row.setGravity(Gravity.TOP);parent.addView(row,new LinearLayout.LayoutParams(-1,-2));FrameLayout avatar=new FrameLayout(this);avatar.setBackground(shape(caller?0xFFE2E9E6:GREEN,0,10));avatar.addView(new UiIcon(this,caller?"user":"shield",caller?0xFF64786C:Color.WHITE),new FrameLayout.LayoutParams(dp(21),dp(21),Gravity.CENTER));avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout stack=col();stack.setGravity(caller?Gravity.LEFT:Gravity.RIGHT);TextView label=text(name,11,MUTED);label.setGravity(caller?Gravity.LEFT:Gravity.RIGHT);label.setLineSpacing(dp(2),1);stack.addView(label);gap(stack,7);FrameLayout bubbleHolder=new FrameLayout(this);View tail=new View(this);tail.setBackgroundColor(caller?Color.WHITE:0xFFA9E97A);tail.setRotation(45);FrameLayout.LayoutParams tailLp=new FrameLayout.LayoutParams(dp(8),dp(8),(caller?Gravity.LEFT:Gravity.RIGHT)|Gravity.TOP);tailLp.topMargin=dp(15);if(caller)tailLp.leftMargin=dp(2);else tailLp.rightMargin=dp(2);bubbleHolder.addView(tail,tailLp);TextView bubble=text(text,16,INK);bubble.setTextIsSelectable(true);bubble.setLineSpacing(dp(4),1);pad(bubble,13,11);bubble.setBackground(shape(caller?Color.WHITE:0xFFA9E97A,0,8));FrameLayout.LayoutParams bubbleLp=new FrameLayout.LayoutParams(-2,-2);bubbleLp.leftMargin=dp(6);bubbleLp.rightMargin=dp(6);bubbleHolder.addView(bubble,bubbleLp);stack.addView(bubbleHolder,new LinearLayout.LayoutParams(-2,-2));LinearLayout.LayoutParams avatarLp=new LinearLayout.LayoutParams(dp(36),dp(36));avatarLp.topMargin=dp(22);if(caller){row.addView(avatar,avatarLp);row.addView(stack,new LinearLayout.LayoutParams(0,-2,1));row.addView(new View(this),new LinearLayout.LayoutParams(dp(28),1));}else{row.addView(new View(this),new LinearLayout.LayoutParams(dp(28),1));row.addView(stack,new LinearLayout.LayoutParams(0,-2,1));row.addView(avatar,avatarLp);}gap(parent,20);}

    /**
     * An 11-character account is masked; for example, "13812345678" becomes "138 **** 5678".
     * Logged-out users see a login promo instead of the package and service cards.
     */
    void accountPage(){if(realPhone()){platform.accountPage();return;}header("我的",null,null);LinearLayout v=scroll();String phone=data.account.length()==11?data.account.substring(0,3)+" **** "+data.account.substring(7):data.account;setting(v,"user",!data.loggedIn?"尚未登录":phone,data.loggedIn?"演示账号":"登录后使用通话防护",null,data.loggedIn?null:()->open("login"));gap(v,8);if(data.loggedIn){packageCard(v,true);gap(v,14);LinearLayout service=card(v,Color.WHITE);setting(service,"voice","声音复刻",null,null,()->open("clone"));line(service);setting(service,"document","我的订单",null,null,()->open("orders"));line(service);setting(service,"settings","通用设置",null,null,()->open("settings"));line(service);setting(service,"cloud","云端存储",null,data.cloud?"同步预览开启":"同步未开启",()->open("storage"));note(v,"录音、对话文字和摘要默认保存在本机");}else{LinearLayout promo=card(v,PALE);pad(promo,16,16);promo.addView(bold("开通你的通话防护",21,INK));note(promo,"登录后可购买套餐、配置音色和号码规则");promo.addView(action("登录 / 注册",null,GREEN,()->open("login")));note(promo,"手机号 + 短信验证码");note(v,"拨号、联系人和通话记录无需登录");gap(v,32);}
    gap(v,6);LinearLayout about=card(v,Color.WHITE);if(!data.loggedIn){setting(about,"settings","通用设置",null,null,()->open("settings"));line(about);}setting(about,"info","关于我们",null,null,()->open("about"));
    // Logging out clears the sample login, saves it, and on the real phone also turns protection
    // off.
    if(data.loggedIn){v.addView(textAction("退出登录",RED,()->confirm("退出登录？","将关闭本机防护；若已开启呼叫转移，同时注销无人接听转移。保留本地记录和配置。","退出",()->{data.logout();save();if(realPhone())ProtectionSettings.setEnabled(this,false);render();})));note(v,"退出将关闭防护，并注销已开启的无人接听转移");}
    gap(v,10);} 
    /**
     * The sample login accepts any 11-digit number starting with 1 and then 3–9 and never checks
     * the code field.
     */
    void loginPage(){if(realPhone()){platform.loginPage();return;}header("登录 / 注册",null,null);LinearLayout v=scroll();gap(v,22);v.addView(bold("欢迎使用电话",26,INK));note(v,"手机号登录，开启你的通话防护");gap(v,20);EditText account=input(v,"account","手机号码",data.account,InputType.TYPE_CLASS_PHONE);input(v,"code","短信验证码","",InputType.TYPE_CLASS_NUMBER);v.addView(textAction("获取验证码",GREEN,()->toast("暂未接入短信服务，可使用下方体验登录")));gap(v,20);v.addView(action("体验登录",null,GREEN,()->{String phone=account.getText().toString().trim();if(!phone.matches("1[3-9][0-9]{9}")){account.setError("请输入 11 位手机号码");return;}data.account=phone;data.loggedIn=true;save();hideKeyboard();back();}));note(v,"当前为界面体验版，不发送短信、不创建真实账号。\n所有账号权益均为本地示例数据。");}

    /**
     * Feeds a fixed sample entitlement into the shared platform renderer; a JSONException cannot
     * come from these fixed keys, so it is rethrown unchecked.
     */
    void packagesPage(){if(realPhone()){platform.packagesPage();return;}header("套餐与用量",null,null);LinearLayout v=scroll();pad(v,20,8);try{PlatformPages.packageContents(this,v,new org.json.JSONObject().put("minutes_remaining",120).put("minutes_reserved",0).put("has_app_packages",true).put("entitlements",new org.json.JSONArray().put(new org.json.JSONObject().put("title","安心月套餐 · 示例").put("total",180).put("used",60).put("reserved",0).put("status","active").put("expires","2026-10-15T23:59:00+08:00"))));}catch(org.json.JSONException exception){throw new IllegalStateException(exception);}}
    void ordersPage(){if(realPhone()){platform.ordersPage();return;}root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFEEF8F2,BG,BG}));header("我的订单",null,null);LinearLayout v=scroll();pad(v,20,8);empty(v,"暂无订单","购买通话套餐或声音复刻权益后，可在这里查看。");}
    /**
     * The cloud switch only flips and saves the sample flag, then redraws.
     */
    void storagePage(){header("云端存储",null,null);LinearLayout v=scroll();switchRow(card(v,Color.WHITE),"云端同步","默认关闭，由你主动开启",data.cloud,on->{data.cloud=on;save();render();});note(v,"当前开关仅保存界面预览状态，不上传任何内容。");label(v,"存储空间");setting(card(v,BG),"cloud","尚未连接云端","容量将在服务接入后显示",null,null);label(v,"保存规则");note(v,"云端记录保留至你主动删除。\n容量满后暂停上传，新记录继续保存在本机。\n录音、对话文字和摘要默认保存在手机。");}
    void clonePage(){if(realPhone()){platform.clonePage();return;}header("声音复刻",null,null);LinearLayout v=scroll();label(v,"创建你的个人音色");note(v,"录制一段语音，用于生成自己的音色。");setting(card(v,PALE),"voice","复刻权益",null,"剩余 1 次",null);gap(v,20);setting(v,"mic","准备录制","请在安静的环境中，使用清晰、自然的声音朗读。",null,null);gap(v,22);v.addView(action("开始录制","mic",GREEN,()->toast("声音复刻将在接入语音服务后提供")));gap(v,10);v.addView(textAction("购买复刻权益",GREEN,this::previewNotice));note(v,"每次复刻单独收费，成功后才扣除次数。\n失败可重试；后续使用只扣 AI 通话套餐时长。\n当前界面版不录音、不生成音色。");}
    /**
     * The real phone shows the default-dialer state and opens the role request; the sample build
     * opens the call screen preview instead.
     */
    void settingsPage(){
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFEEF8F2,BG,BG}));
        header("通用设置",null,null);LinearLayout v=scroll();pad(v,20,8);
        LinearLayout settings=card(v,Color.WHITE);settings.setBackground(shape(Color.WHITE,0xFFE2EEE6,20));pad(settings,2,4);
        if(realPhone())setting(settings,"phone","默认电话应用",getPackageName().equals(getSystemService(TelecomManager.class).getDefaultDialerPackage())?"已设置":"未设置",null,this::requestDialer);
        else setting(settings,"phone","通话界面预览","查看 AI 接管与数字键盘",null,()->startActivity(new Intent(this,CallActivity.class).putExtra("number","13800000000").putExtra("ai",true)));
        gap(v,16);LinearLayout about=card(v,Color.WHITE);about.setBackground(shape(Color.WHITE,0xFFE2EEE6,20));pad(about,2,4);
        // The version row is clickable to check for updates only when an updater exists, which is
        // only in the real-phone main activity.
        LinearLayout version=setting(about,"info",updater==null?"当前版本":"检查更新",(updater==null?"":"当前版本 ")+"0.66"+(!realPhone()?" 界面版":""),null,updater==null?null:()->updater.check(true));
        if(updater!=null)updater.badge(version,"检查更新");
        gap(v,24);
        // Resetting the sample replaces UiState, clears the "protection_records" preferences, and
        // empties the selection and digits.
        if(!realPhone())v.addView(textAction("恢复界面示例数据",RED,()->confirm("恢复示例数据？","将重置界面版中编辑的联系人、通话记录和设置。不会修改系统数据。","恢复",()->{data=new UiState();getSharedPreferences("protection_records",MODE_PRIVATE).edit().clear().apply();selected.clear();digits="";save();toast("已恢复示例数据");render();})));
    }
    void helpPage(){header("使用帮助",null,null);LinearLayout v=scroll();label(v,"拨号与通话记录");note(v,"点击数字输入号码；长按 0 输入 +。长按删除键清空号码。点击“编辑”或长按通话记录，可以多选删除。");label(v,"联系人");note(v,"点击 + 新建联系人，支持按姓名、号码和首字母查找。在详情页可编辑联系人或查看最近通话。");label(v,"通话防护");note(v,"开启防护后，白名单以外的来电由 AI 接听，未显示号码的来电正常响铃。");label(v,realPhone()?"平台账号与语音":"界面体验说明");note(v,realPhone()?"由管理员开通账号与权益。登录后选择音色并开启防护；实时语音和本人声音复刻经平台调用火山服务。在套餐与用量中选购套餐，通过支付宝支付后自动开通；续购套餐按顺序启用。":"本版本仅验证布局与交互，不拨打电话、不发送短信、不支付、不上传数据。");}
    /**
     * getIdentifier returns 0 when no drawable has that name, and then the icon is skipped.
     */
    void aboutPage(){header("关于我们",null,null);LinearLayout v=scroll();gap(v,30);int iconId=getResources().getIdentifier("ic_launcher","drawable",getPackageName());if(iconId!=0){ImageView icon=new ImageView(this);icon.setImageResource(iconId);icon.setContentDescription("电话应用图标");icon.setBackground(shape(GREEN,0,18));icon.setClipToOutline(true);v.addView(icon,new LinearLayout.LayoutParams(dp(76),dp(76)));gap(v,20);}v.addView(bold("电话",32,GREEN));note(v,"让日常通话更简单，让重要来电不被错过。");label(v,realPhone()?"0.66":"0.66 · 界面体验版");note(v,realPhone()?"电话、账号、额度、音色和声音复刻已接入平台。真实 AI 电话依赖已验证机型的 Root 音频通道。":"本版本使用本地示例数据，可体验四个主要页面及设置流程。");}
}
