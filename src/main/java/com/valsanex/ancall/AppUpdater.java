/*
 * Finds out whether a newer release exists, keeps it in known, redraws every badged settings row,
 * and on a user's request offers, downloads and installs it. check() and download() run their
 * network work on one single-thread executor and post each result back to the UI thread, which is
 * the only place checking, download, known and progress change. While a check or a download is
 * under way, check() starts nothing new. install() writes the file into a PackageInstaller session
 * whose outcome returns as a broadcast to installResult. attached, set by resume() and cleared by
 * pause() and close(), decides whether finished work may show toasts or dialogs.
 */
package com.valsanex.ancall;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Checks the platform for a newer release of the app, marks the settings rows while one is
 * known, downloads it into app-private storage and hands it to the system installer.
 */
final class AppUpdater {
    /**
     * The installer reports each session's outcome to this action, and the registration in the
     * constructor listens for it.
     */
    static final String ACTION_INSTALLED = "com.valsanex.ancall.UPDATE_INSTALL";

    final AppActivity activity;
    /**
     * With a single thread, a check and a download never overlap and run in submission order.
     * After close() shuts it down, any further check() throws RejectedExecutionException from
     * execute().
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Rows that show the badge while a newer release is known, with their titles. */
    final Map<LinearLayout, String> rows = new WeakHashMap<>();
    /**
     * The release found by the last successful check, or null when that check found none. A failed
     * check leaves it unchanged.
     */
    PlatformClient.Update known;
    boolean attached, checking;
    /**
     * Set from submission until the task's UI-thread cleanup runs. check() refuses to start while
     * it is non-null.
     */
    Future<?> download;
    /**
     * Cleared when a download ends, so progress posts that arrive late see null and skip it.
     */
    AlertDialog progress;

    final BroadcastReceiver installResult = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A reply without a status counts as a failure, so only an explicit success stays
            // silent.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The installer asks the user to confirm through its own screen.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (status != PackageInstaller.STATUS_SUCCESS && attached) {
                // Any other non-success status shows a toast only while attached, so a result that
                // arrives in the background is dropped.
                activity.toast("安装未完成，请重新检查更新");
            }
        }
    };

    AppUpdater(AppActivity activity) {
        this.activity = activity;
        // Not exported, so only this app can deliver the action. close() must run to unregister
        // it.
        activity.registerReceiver(installResult, new IntentFilter(ACTION_INSTALLED),
            Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The installed versionCode as a long. check() passes it to checkUpdate, and offer() passes it
     * to required().
     */
    long current() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
            .getLongVersionCode();
    }

    /** Checks quietly, so that the settings rows can show a newer release. */
    void resume() {
        attached = true;
        // A quiet check never shows UI. Its result only redraws the rows, and it is skipped if a
        // check or a download is already running.
        check(false);
    }

    /** Results that arrive while paused change the known release but not the screen. */
    void pause() { attached = false; }

    void close() {
        attached = false;
        if (download != null) download.cancel(true);
        // shutdownNow also interrupts a running check and drops any queued task.
        worker.shutdownNow();
        if (progress != null) progress.dismiss();
        activity.unregisterReceiver(installResult);
    }

    /** The settings row "检查更新" calls this with user true. */
    void check(boolean user) {
        // A busy updater never queues a second task. Only a user request explains why, with a
        // toast.
        if (checking || download != null) {
            if (user) activity.toast(download != null ? "正在下载更新…" : "正在检查更新…");
            return;
        }
        checking = true;
        // Passed to finishLoading even when it is null, which is the case for quiet checks.
        Toast loading = user ? activity.loadingToast("正在检查更新…") : null;
        worker.execute(() -> {
            PlatformClient.Update found = null;
            Exception failure = null;
            try { found = PlatformClient.checkUpdate(current(), Build.VERSION.SDK_INT); }
            catch (Exception e) { failure = e; }
            // These are copied into effectively final locals so the UI-thread lambda can capture
            // them.
            PlatformClient.Update result = found;
            Exception error = failure;
            activity.runOnUiThread(() -> {
                checking = false;
                activity.finishLoading(loading);
                // Because a failed check keeps the earlier release, a network error does not clear
                // the badges.
                if (error == null) known = result;
                // Rows are redrawn even for quiet or detached results, so the badges always follow
                // known.
                for (Map.Entry<LinearLayout, String> row : rows.entrySet()) mark(row.getKey(), row.getValue());
                // Only a user check whose screen is still attached and alive goes on to show a
                // toast or the offer dialog.
                if (!attached || activity.isDestroyed() || !user) return;
                if (error != null) activity.toast(message(error));
                else if (result == null) activity.toast("已是最新版本");
                else offer(result);
            });
        });
    }

    /**
     * Matching the exact class sorts the failures. A plain new IOException("…") from
     * PlatformClient shows its own message, while a SocketTimeoutException, being a subclass,
     * fails getClass() == IOException.class and gets the generic text.
     */
    static String message(Exception e) {
        // PlatformClient's own refusals are plain IOExceptions and Problems; anything else is a
        // network or reply failure.
        return e instanceof PlatformClient.Problem || e.getClass() == IOException.class
            ? e.getMessage() : "网络或服务暂不可用，请稍后重试";
    }

    void offer(PlatformClient.Update update) {
        boolean required;
        // If the installed version cannot be read, the update counts as required.
        try { required = update.required(current()); } catch (Exception e) { required = true; }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("发现新版本 " + update.name)
            .setMessage(update.notes.isEmpty() ? "建议更新到最新版本。" : update.notes)
            .setPositiveButton("立即更新", (dialog, which) -> download(update))
            .setCancelable(!required);
        // A required update has no negative button and cannot be cancelled, so the only way out is
        // the update button.
        if (!required) builder.setNegativeButton("稍后", null);
        builder.show();
    }

    void download(PlatformClient.Update update) {
        // Every download uses this same private path.
        File target = new File(activity.getFilesDir(), "update.apk");
        progress = new AlertDialog.Builder(activity).setTitle("正在下载 " + update.name)
            .setMessage("已下载 0%").setCancelable(false)
            .setNegativeButton("取消", (dialog, which) -> { if (download != null) download.cancel(true); })
            .show();
        // Assigned on the UI thread before the task's cleanup can clear it, because that cleanup
        // is posted to this same thread and runs only after this method returns.
        download = worker.submit(() -> {
            Exception failure = null;
            try {
                // Each progress callback posts to the UI thread, and posts that arrive after
                // cleanup find progress null.
                PlatformClient.downloadUpdate(update, target, percent -> activity.runOnUiThread(() -> {
                    if (progress != null) progress.setMessage("已下载 " + percent + "%");
                }));
                // Runs on the worker thread and only after the download returns normally. Its
                // failures are reported the same way as download failures.
                install(target);
            } catch (Exception e) { failure = e; }
            Exception error = failure;
            activity.runOnUiThread(() -> {
                // Cleared on every outcome, so check() accepts requests again.
                download = null;
                if (progress != null) progress.dismiss();
                progress = null;
                // A cancelled download ends quietly.
                if (error != null && attached && !(error instanceof InterruptedIOException)) activity.toast(message(error));
            });
            // Returning a value makes this lambda a Callable for submit().
            return null;
        });
    }

    /** Hands the verified APK to the system installer as one install session. */
    void install(File apk) throws IOException {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL makes the session carry a complete package.
        int id = installer.createSession(new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // fsync makes the written bytes durable before the stream closes and the session
                // commits.
                session.fsync(out);
            }
            // Setting the package keeps the broadcast inside this app.
            Intent result = new Intent(ACTION_INSTALLED).setPackage(activity.getPackageName());
            // The session id is used as the request code, so each session gets its own
            // PendingIntent. It must be mutable because the installer adds the status extras that
            // installResult reads.
            session.commit(PendingIntent.getBroadcast(activity, id, result,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    /** Marks a settings row while a newer release is known. */
    void badge(LinearLayout row, String title) {
        // WeakHashMap keys let a row be collected once its screen drops it. Putting the same row
        // again replaces its title.
        rows.put(row, title);
        mark(row, title);
    }

    void mark(LinearLayout row, String title) {
        // The badge is found by its tag, so repeated calls to mark never add a second one.
        TextView badge = row.findViewWithTag("update-badge");
        if (known == null) {
            if (badge != null) row.removeView(badge);
            row.setContentDescription(title);
            return;
        }
        // The index is the child count minus one. A row holding a title and an arrow has 2
        // children, so the badge goes in at index 1. An empty row gives max(0, -1) = 0.
        if (badge == null) {
            badge = activity.text("新版本", 11, Color.WHITE);
            badge.setTag("update-badge");
            badge.setBackground(activity.shape(AppActivity.RED, 0, 9));
            activity.pad(badge, 7, 2);
            // The badge goes before the row's arrow.
            row.addView(badge, Math.max(0, row.getChildCount() - 1));
        }
        // The content description names the release, so accessibility services announce it with
        // the row.
        row.setContentDescription(title + "，有新版本 " + known.name);
    }
}
