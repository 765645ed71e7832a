package com.valsanex.ancall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Reads and drives the app's screens the way a user would: by the words on them. */
final class Screens {
    private Screens() { }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) found.add(text.getText().toString());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    static String all(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /** The visible view whose text or description is exactly label. */
    static View find(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView text && label.contentEquals(text.getText())
            || root.getContentDescription() != null && label.contentEquals(root.getContentDescription())) return root;
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible view of a type, such as the page's switch. */
    static <T extends View> T first(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The switch in the row of a labelled text, such as "呼叫转移". */
    static android.widget.Switch switchFor(Activity activity, String label) {
        View text = find(activity.getWindow().getDecorView(), label);
        return first((View) text.getParent().getParent(), android.widget.Switch.class);
    }

    /** Taps the labelled view, or its nearest clickable parent, then lets the UI settle. */
    static void tap(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no \"" + label + "\" on screen:\n" + all(activity));
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the UI and the app's workers run until the screen, a dialog or a toast shows text. */
    static void waitFor(Activity activity, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (shows(activity, text)) return;
            Thread.sleep(20);
        }
        throw new AssertionError("\"" + text + "\" never shown; last toast " + ShadowToast.getTextOfLatestToast() + ", screen:\n" + all(activity));
    }

    static boolean shows(Activity activity, String text) {
        if (all(activity).contains(text) || ShadowToast.showedToast(text)) return true;
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && String.join("\n", texts(dialog.getWindow().getDecorView())).contains(text);
    }

    /** Types into one of the page's registered input fields. */
    static void type(AppActivity activity, String field, String text) {
        activity.fields.get(field).setText(text);
    }

    static File png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
