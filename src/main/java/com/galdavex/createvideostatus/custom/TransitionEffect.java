package com.galdavex.createvideostatus.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the frames that carry one photo over into the next. A name's suffix gives the direction
 * the picture moves in (BT bottom to top, TB top to bottom, LR left to right, RL right to left)
 * or, for the zooms, the point it zooms at (T top, B bottom, C centre).
 */
public class TransitionEffect {

    public enum Transition {
        Alpha,
        Zoomin_T, Zoomin_B, Zoomin_C, Zoomout_T, Zoomout_B, Zoomout_C,
        Roll2D_BT, Roll2D_TB, Roll2D_LR, Roll2D_RL,
        RollInTurn_BT, RollInTurn_TB, RollInTurn_LR, RollInTurn_RL,
        Jalousie_BT, Jalousie_LR,
        Whole3D_BT, Whole3D_TB, Whole3D_LR, Whole3D_RL,
        SepartConbine_BT, SepartConbine_TB, SepartConbine_RL
    }

    /** Strips of RollInTurn and bands of Jalousie. */
    private static final int PARTS = 6;

    /**
     * Draws the frame at progress p of the transition over the whole canvas: 0 shows only from,
     * 1 only to. Both bitmaps have the canvas's size.
     */
    public static void drawFrame(Canvas canvas, Transition transition, Bitmap from, Bitmap to, float p) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        String name = transition.name();
        String dir = name.substring(name.indexOf('_') + 1);
        boolean vertical = !dir.equals("LR") && !dir.equals("RL");
        boolean forward = dir.equals("TB") || dir.equals("LR");
        float length = vertical ? h : w;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawColor(Color.BLACK);
        if (transition == Transition.Alpha) {
            canvas.drawBitmap(from, 0, 0, paint);
            paint.setAlpha((int) (255 * p));
            canvas.drawBitmap(to, 0, 0, paint);
        } else if (name.startsWith("Zoom")) {
            boolean zoomIn = name.startsWith("Zoomin");
            canvas.drawBitmap(zoomIn ? from : to, 0, 0, paint);
            canvas.save();
            float scale = zoomIn ? p : 1 - p;
            canvas.scale(scale, scale, w / 2f, dir.equals("T") ? 0 : dir.equals("B") ? h : h / 2f);
            canvas.drawBitmap(zoomIn ? to : from, 0, 0, paint);
            canvas.restore();
        } else if (name.startsWith("Roll2D")) {
            // The next photo pushes the first one out.
            float offset = (forward ? p : -p) * length;
            float toOffset = offset + (forward ? -length : length);
            canvas.drawBitmap(from, null, band(vertical, offset, offset + length, w, h), paint);
            canvas.drawBitmap(to, null, band(vertical, toOffset, toOffset + length, w, h), paint);
        } else if (name.startsWith("Whole3D")) {
            drawTurn(canvas, vertical, forward, from, to, p, paint);
        } else if (name.startsWith("RollInTurn")) {
            // Strips across the direction turn one after another, each as Whole3D does.
            float across = vertical ? w : h;
            for (int i = 0; i < PARTS; i++) {
                canvas.save();
                canvas.clipRect(band(!vertical, across * i / PARTS, across * (i + 1) / PARTS, w, h));
                drawTurn(canvas, vertical, forward, from, to, Math.max(0, Math.min(1, 2 * p - i / (PARTS - 1f))), paint);
                canvas.restore();
            }
        } else if (name.startsWith("Jalousie")) {
            // Bands along the direction each open on the next photo from their starting edge.
            canvas.drawBitmap(from, 0, 0, paint);
            float bandLength = length / PARTS;
            for (int i = 0; i < PARTS; i++) {
                float start = bandLength * i, end = start + bandLength;
                canvas.save();
                canvas.clipRect(forward ? band(vertical, start, start + p * bandLength, w, h)
                        : band(vertical, end - p * bandLength, end, w, h));
                canvas.drawBitmap(to, 0, 0, paint);
                canvas.restore();
            }
        } else {
            // SepartConbine: the two halves of the first photo move apart along the direction, then
            // the halves of the next one come together.
            Bitmap bitmap = p < 0.5f ? from : to;
            float offset = (p < 0.5f ? 2 * p : 2 * (1 - p)) * length * (forward ? 1 : -1);
            float across = vertical ? w : h;
            for (int half = 0; half < 2; half++) {
                float shift = half == 0 ? offset : -offset;
                canvas.save();
                canvas.clipRect(band(!vertical, across * half / 2, across * (half + 1) / 2, w, h));
                canvas.drawBitmap(bitmap, null, band(vertical, shift, shift + length, w, h), paint);
                canvas.restore();
            }
        }
    }

    /** A cube's turn: the next photo grows from the trailing edge as the first one shrinks away. */
    private static void drawTurn(Canvas canvas, boolean vertical, boolean forward, Bitmap from, Bitmap to, float p, Paint paint) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        float length = vertical ? h : w;
        float edge = (forward ? p : 1 - p) * length;
        canvas.drawBitmap(forward ? to : from, null, band(vertical, 0, edge, w, h), paint);
        canvas.drawBitmap(forward ? from : to, null, band(vertical, edge, length, w, h), paint);
    }

    /** The part of the frame from start to end along one axis, across the whole other axis. */
    private static RectF band(boolean vertical, float start, float end, int w, int h) {
        return vertical ? new RectF(0, start, w, end) : new RectF(start, 0, end, h);
    }
}
