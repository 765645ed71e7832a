/*
 * Draws an animated shield badge: a centred shield icon over a radial glow, rings, rotating arcs,
 * ripples and tick marks, all weighted by an energy level from 0 (inactive) to 1 (active).
 * setActive fades energy toward its target, and an endless orbit animator drives the phase used
 * for the rotation, the ripples and the icon's pulse. sync runs the orbit only while the view is
 * attached, shown, on screen and in the foreground, with animators enabled, and stops it
 * otherwise. It is re-run on every visibility, size, scroll and state change, and without
 * animation the view snaps straight to its end state.
 */
package com.valsanex.ancall;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public final class ProtectionAura extends FrameLayout {
    private final UiIcon shield;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final Rect visibleBounds = new Rect();
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::sync;
    /**
     * Loops phase from 0 to 1 every 4.2 s; each loop is one full turn of each arc and one
     * expansion of each ripple.
     */
    private final ValueAnimator orbit = ValueAnimator.ofFloat(0f, 1f);
    /**
     * Centred at the origin with radius 100 in onDraw's 240 by 210 design space, fading from the
     * centre to fully transparent at the edge.
     */
    private final Shader glow = new RadialGradient(0f, 0f, 100f,
            new int[]{0x6449FFB1, 0x1849FFB1, 0x0049FFB1},
            new float[]{0f, .48f, 1f}, Shader.TileMode.CLAMP);
    private ValueAnimator transition;
    private boolean active;
    private boolean foreground = true;
    /**
     * energy is the active level from 0 to 1; phase is the orbit position from 0 to 1.
     */
    private float energy, phase;

    public ProtectionAura(Context context, boolean active) {
        super(context);
        this.active = active;
        // Construction starts at the end state, with no fade.
        energy = active ? 1f : 0f;
        setWillNotDraw(false);
        // The badge is decorative, so it and the shield are hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        shield = new UiIcon(context, "shield", Color.WHITE);
        int iconSize = Math.round(56 * getResources().getDisplayMetrics().density);
        addView(shield, new LayoutParams(iconSize, iconSize, Gravity.CENTER));
        orbit.setDuration(4200);
        orbit.setRepeatCount(ValueAnimator.INFINITE);
        orbit.setInterpolator(new LinearInterpolator());
        orbit.addUpdateListener(value -> {
            phase = (float) value.getAnimatedValue();
            invalidate();
        });
        updateShield();
    }

    public void setActive(boolean active) {
        this.active = active;
        if (transition != null) transition.cancel();
        // A fade runs only when it can be seen; otherwise energy snaps to the target.
        if (ValueAnimator.areAnimatorsEnabled() && foreground && isShown()) {
            // Starting from the current energy lets a reversal mid-fade continue smoothly instead
            // of jumping.
            transition = ValueAnimator.ofFloat(energy, active ? 1f : 0f);
            transition.setDuration(active ? 680 : 420);
            transition.setInterpolator(new DecelerateInterpolator());
            transition.addUpdateListener(value -> {
                energy = (float) value.getAnimatedValue();
                updateShield();
                sync();
                invalidate();
            });
            transition.start();
            // Syncing right after the start keeps the orbit running during a fade toward inactive,
            // while energy is still above 0.
            sync();
        } else {
            energy = active ? 1f : 0f;
            updateShield();
            sync();
            invalidate();
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        if (!foreground && transition != null) {
            transition.cancel();
            // Going to the background cancels any fade and snaps to the target, so returning does
            // not replay a stale fade.
            energy = active ? 1f : 0f;
        }
        sync();
        updateShield();
        invalidate();
    }

    private void sync() {
        // The orbit keeps running while energy fades out and stops on the update that brings it to
        // 0; getGlobalVisibleRect is false once the view is scrolled fully off-screen.
        boolean visible = foreground && isAttachedToWindow() && isShown()
                && getGlobalVisibleRect(visibleBounds) && getWindowVisibility() == VISIBLE
                && ValueAnimator.areAnimatorsEnabled()
                && (active || energy > 0f);
        if (visible && !orbit.isStarted()) orbit.start();
        else if (!visible && orbit.isStarted()) orbit.cancel();
    }

    private void updateShield() {
        // Icon alpha runs from 0.42 when inactive to 1.0 when active.
        shield.setAlpha(.42f + energy * .58f);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Children draw at 0.9 scale when inactive, and when active they pulse between 0.975 and
        // 1.025 over each orbit loop.
        float scale = .9f + energy * .1f
                + energy * .025f * (float) Math.sin(phase * Math.PI * 2);
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        // Posted so the check runs after layout, when visibility and on-screen bounds are known.
        post(this::sync);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The icon is 44 percent of the shorter side, for example 92 px in a 240 by 210 px view.
        int iconSize = Math.round(Math.min(width, height) * .44f);
        ViewGroup.LayoutParams params = shield.getLayoutParams();
        params.width = iconSize;
        params.height = iconSize;
        shield.setLayoutParams(params);
        post(this::sync);
    }

    @Override protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        orbit.cancel();
        // A fade cut short by detaching snaps to its target, as in the background.
        if (transition != null) { transition.cancel(); energy = active ? 1f : 0f; updateShield(); }
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Visibility callbacks can arrive during superclass construction, before orbit's
        // initialiser has run, hence the null check.
        if (orbit != null) sync();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (orbit != null) sync();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Fits a 240 by 210 design box into the view and moves the origin to the centre, so all
        // radii below are in design units.
        float scale = Math.min(getWidth() / 240f, getHeight() / 210f);
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(glow);
        // The paint alpha modulates the gradient shader, fading the glow with energy.
        paint.setAlpha((int) (energy * 255));
        canvas.drawCircle(0, 0, 100, paint);
        paint.setShader(null);
        // The inner disc and the ticks keep a base alpha of 32 so the inactive badge stays
        // visible, while the glow, ripples, arcs and dot vanish at energy 0.
        paint.setColor(Color.argb((int) (energy * 24) + 32, 109, 239, 180));
        canvas.drawCircle(0, 0, 44 + energy * 3, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1);
        paint.setColor(0x245BC891);
        canvas.drawCircle(0, 0, 64, paint);
        canvas.drawCircle(0, 0, 86, paint);
        for (int ring = 0; ring < 2; ring++) {
            // Two ripples half a cycle apart each expand from radius 67 to 100 while fading to
            // transparent.
            float progress = (phase + ring * .5f) % 1f;
            paint.setColor(Color.argb((int) (energy * 40 * (1f - progress)), 87, 255, 185));
            canvas.drawCircle(0, 0, 67 + progress * 33, paint);
        }
        paint.setStrokeWidth(2);
        paint.setColor(Color.argb((int) (energy * 210), 115, 255, 194));
        arc.set(-64, -64, 64, 64);
        // The inner arc starts at the top (-90 degrees) and turns clockwise with phase, while the
        // outer arc turns the opposite way.
        canvas.drawArc(arc, phase * 360 - 90, 65, false, paint);
        paint.setStrokeWidth(1.3f);
        paint.setColor(Color.argb((int) (energy * 115), 85, 222, 255));
        arc.set(-86, -86, 86, 86);
        canvas.drawArc(arc, 45 - phase * 360, 95, false, paint);
        for (int index = 0; index < 12; index++) {
            // Twelve ticks are placed every 30 degrees, spanning radius 91 to 94.
            double angle = Math.PI * index / 6.0;
            paint.setColor(Color.argb((int) (energy * 30) + 32, 150, 255, 208));
            canvas.drawLine((float) Math.cos(angle) * 91, (float) Math.sin(angle) * 91,
                    (float) Math.cos(angle) * 94, (float) Math.sin(angle) * 94, paint);
        }
        // The dot sits on the inner ring at the clockwise arc's start angle, so it travels with
        // that arc.
        double angle = (phase * 360 - 90) * Math.PI / 180;
        float x = (float) Math.cos(angle) * 64, y = (float) Math.sin(angle) * 64;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb((int) (energy * 35), 143, 255, 207));
        canvas.drawCircle(x, y, 7, paint);
        paint.setColor(Color.argb((int) (energy * 255), 187, 255, 225));
        canvas.drawCircle(x, y, 2.8f, paint);
        canvas.restore();
    }
}
