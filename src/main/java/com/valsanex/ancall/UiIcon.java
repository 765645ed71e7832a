/*
 * A View that draws one stroked icon, chosen by the kind string, on a 24-by-24 unit grid scaled
 * into the largest centred square of the view. onDraw stores the canvas in a field so the small
 * helpers can draw onto it. The paint is reset at the start of every draw because some cases
 * change its style or width. The view's selected state switches the drawing for "eye" and
 * "record-play", and an unknown kind draws a plain circle.
 */
package com.valsanex.ancall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class UiIcon extends View {
    private final String kind;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set at the start of onDraw; the helpers read it, so they can only be called during a draw.
     */
    private Canvas canvas;

    public UiIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        // Accessibility services skip this view, and it has no content description of its own.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Takes x,y pairs: the first pair is the moveTo and each later pair a lineTo. It needs an even
     * count. Closed outlines repeat their first point.
     */
    private void line(float... values) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
        canvas.drawPath(path, paint);
    }

    private void circle(float cx, float cy, float r) {
        canvas.drawCircle(cx, cy, r, paint);
    }

    /**
     * The third and fourth arguments go to drawRoundRect as the right and bottom edges, so box(5,
     * 10, 19, 22, 3) covers 14 by 12 units.
     */
    private void box(float x, float y, float width, float height, float radius) {
        canvas.drawRoundRect(x, y, width, height, radius, radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        canvas.save();
        // For example, a 48×36 view gives size 36, a translate of (6, 0) and a scale of 1.5, so
        // grid point (24, 24) lands at (42, 36).
        float size = Math.min(getWidth(), getHeight());
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 24f, size / 24f);
        // The paint is shared between draws; keypad and record-play switch it to FILL and hangup
        // widens the stroke, so these defaults are restored every time.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case "phone":
                line(5, 3, 3, 5, 4, 10, 8, 16, 14, 20, 19, 21, 21, 19, 17, 15, 14, 17, 10, 14, 7, 10, 9, 7, 5, 3);
                break;
            case "user":
                circle(12, 7, 4);
                // Android angles run clockwise from three o'clock, so starting at 180 and sweeping
                // 180 draws the top half of the oval; the line at y 20 closes its open bottom.
                canvas.drawArc(3, 13, 21, 27, 180, 180, false, paint);
                line(3, 20, 21, 20);
                break;
            case "shield":
                line(12, 2, 21, 6, 20, 15, 17, 19, 12, 22, 7, 19, 4, 15, 3, 6, 12, 2);
                line(8, 11, 11, 14, 16, 9);
                break;
            case "lock":
                box(5, 10, 19, 22, 3);
                canvas.drawArc(8, 2, 16, 14, 180, 180, false, paint);
                line(8, 8, 8, 10);
                line(16, 8, 16, 10);
                line(12, 15, 12, 17);
                break;
            case "eye":
                Path eye = new Path();
                // Selected draws an almond outline with a centre circle; unselected draws one
                // lower curve with three short strokes beneath it.
                if (isSelected()) {
                    eye.moveTo(2, 12);
                    eye.cubicTo(7, 4, 17, 4, 22, 12);
                    eye.cubicTo(17, 20, 7, 20, 2, 12);
                    canvas.drawPath(eye, paint);
                    circle(12, 12, 3);
                } else {
                    eye.moveTo(3, 9);
                    eye.cubicTo(7, 17, 17, 17, 21, 9);
                    canvas.drawPath(eye, paint);
                    line(5, 12, 3, 15);
                    line(12, 15, 12, 19);
                    line(19, 12, 21, 15);
                }
                break;
            case "search":
                circle(10, 10, 6);
                line(15, 15, 21, 21);
                break;
            case "plus":
                line(12, 4, 12, 20);
                line(4, 12, 20, 12);
                break;
            case "back":
                line(15, 4, 7, 12, 15, 20);
                break;
            case "down":
                line(4, 8, 12, 16, 20, 8);
                break;
            case "hangup":
                // The wider stroke lasts only for this draw, because the next onDraw resets it.
                paint.setStrokeWidth(3.5f);
                canvas.drawArc(3, 8, 21, 20, 205, 130, false, paint);
                line(4, 12, 4, 15);
                line(20, 12, 20, 15);
                break;
            case "muted":
                box(8, 2, 16, 15, 4);
                canvas.drawArc(5, 5, 19, 19, 0, 180, false, paint);
                line(12, 19, 12, 23);
                line(2, 2, 22, 22);
                break;
            case "next":
                line(9, 5, 16, 12, 9, 19);
                break;
            case "info":
                circle(12, 12, 9);
                line(12, 11, 12, 17);
                circle(12, 7, .5f);
                break;
            case "check":
                line(5, 12, 10, 17, 19, 7);
                break;
            case "trash":
                line(4, 6, 20, 6);
                line(9, 6, 9, 3, 15, 3, 15, 6);
                line(6, 6, 7, 21, 17, 21, 18, 6);
                line(10, 10, 10, 17);
                line(14, 10, 14, 17);
                break;
            case "delete":
                line(9, 5, 21, 5, 21, 19, 9, 19, 2, 12, 9, 5);
                line(12, 9, 17, 15);
                line(17, 9, 12, 15);
                break;
            case "keypad":
                paint.setStyle(Paint.Style.FILL);
                // Draws a 3×3 grid: y = 4, 10, 16 and x = 5, 12, 19, nine dots in all.
                for (int y = 4; y <= 20; y += 6)
                    for (int x = 5; x <= 19; x += 7) circle(x, y, 1.4f);
                break;
            case "out":
                line(5, 19, 19, 5, 8, 5);
                line(19, 5, 19, 16);
                break;
            case "in":
                line(19, 5, 5, 19, 16, 19);
                line(5, 19, 5, 8);
                break;
            case "forward":
                line(3, 12, 21, 12, 15, 6);
                line(21, 12, 15, 18);
                break;
            case "logout":
                line(10, 3, 4, 3, 4, 21, 10, 21);
                line(10, 12, 22, 12, 17, 7);
                line(22, 12, 17, 17);
                break;
            case "voice":
                line(4, 9, 4, 15);
                line(8, 5, 8, 19);
                line(12, 2, 12, 22);
                line(16, 7, 16, 17);
                line(20, 10, 20, 14);
                break;
            case "play":
                circle(12, 12, 10);
                line(10, 7, 16, 12, 10, 17, 10, 7);
                break;
            case "record-play":
                // With FILL, the closed path from line is drawn as a solid triangle; when
                // selected, two filled bars are drawn instead.
                paint.setStyle(Paint.Style.FILL);
                if (isSelected()) {
                    box(6, 5, 10, 19, 1);
                    box(14, 5, 18, 19, 1);
                } else line(8, 4, 20, 12, 8, 20, 8, 4);
                break;
            case "document":
                box(5, 2, 19, 22, 2);
                line(9, 7, 15, 7);
                line(9, 11, 15, 11);
                line(9, 15, 13, 15);
                break;
            case "cloud":
                canvas.drawArc(2, 9, 14, 21, 90, 190, false, paint);
                canvas.drawArc(7, 3, 19, 15, 180, 180, false, paint);
                canvas.drawArc(13, 9, 23, 21, 260, 190, false, paint);
                line(8, 21, 18, 21);
                break;
            case "settings":
                circle(12, 12, 4);
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    // Eight ticks, one every 45°, run from radius 8 to 10, starting at the ring
                    // drawn with radius 8.
                    line(12 + (float) Math.cos(a) * 8, 12 + (float) Math.sin(a) * 8, 12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10);
                }
                circle(12, 12, 8);
                break;
            case "help":
                circle(12, 12, 10);
                canvas.drawArc(8, 5, 16, 13, 180, 270, false, paint);
                line(12, 13, 12, 15);
                circle(12, 19, .5f);
                break;
            case "close":
                line(5, 5, 19, 19);
                line(19, 5, 5, 19);
                break;
            case "mic":
                box(8, 2, 16, 15, 4);
                canvas.drawArc(5, 5, 19, 19, 0, 180, false, paint);
                line(12, 19, 12, 23);
                break;
            case "speaker":
                line(3, 9, 8, 9, 14, 4, 14, 20, 8, 15, 3, 15, 3, 9);
                // The sweep from -70° to +70° puts the arc on the right side of the speaker body.
                canvas.drawArc(12, 4, 23, 20, -70, 140, false, paint);
                break;
            default:
                circle(12, 12, 9);
                break;
        }
        // Undoes the translate and scale saved above, so the canvas returns unchanged to the
        // caller.
        canvas.restore();
    }
}
