/*
 * Plays a timed animated intro that ends on the logo: one shop grows, two smaller shops and three
 * bars rise beside it, then the scene fades out as the logo fades in, shrinks and moves up. A
 * linear ValueAnimator, built when the view is attached, moves progress from its starting value to
 * 1. Every update redraws the view, and the finished callback runs once when progress reaches 1.
 * The constructor takes a starting progress and progress() reports the current one, so the intro
 * can resume partway. The animator pauses while the window is hidden.
 */
package br.com.zalmevia;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class IntroView extends View {
    static final long DURATION_MS = 5000;
    private final Runnable finished;
    private final Bitmap logo;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;
    private boolean delivered;

    IntroView(Context context, float initialProgress, Runnable finished) {
        super(context);
        this.progress = initialProgress;
        this.finished = finished;
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.zalmevia_logo);
        setContentDescription("Meu PDV. Um pequeno comércio cresce e se transforma na sua gestão.");
    }

    float progress() { return progress; }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = ValueAnimator.ofFloat(progress, 1f);
        // Duration covers only the remaining fraction. For example, starting at 0.6 gives 5000 ×
        // 0.4 = 2000 ms. The floor of 1 ms means a view created at progress 1 still gets one
        // update, and that update delivers finished.
        animator.setDuration(Math.max(1, (long) (DURATION_MS * (1f - progress))));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidate();
            // delivered keeps finished from running a second time, for example when the view is
            // detached and re-attached at progress 1 and the new 1-to-1 animator reports 1 again.
            if (progress >= 1f && !delivered) {
                delivered = true;
                finished.run();
            }
        });
        animator.start();
    }

    @Override protected void onDetachedFromWindow() {
        if (animator != null) {
            // Listeners are removed before cancelling, so a detached view gets no more progress
            // updates or finished calls.
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (animator == null) return;
        // isStarted stops an animator that has already ended from being paused.
        if (visibility == VISIBLE && animator.isPaused()) animator.resume();
        else if (visibility != VISIBLE && animator.isStarted()) animator.pause();
    }

    /**
     * Smoothstep: the value is clamped to [0,1], then 3v² − 2v³ is returned. For example, 0.5 →
     * 0.5 and 0.25 → 0.15625.
     */
    private float ease(float value) {
        float v = Math.max(0f, Math.min(1f, value));
        return v * v * (3f - 2f * v);
    }

    private void box(Canvas canvas, float left, float top, float right, float bottom, float radius, int color) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    /**
     * With CENTER alignment, x is the horizontal middle of the text and y is its baseline.
     */
    private void label(Canvas canvas, String text, float x, float y, float size, int color, boolean bold) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Draws one shop in a local frame about 166 units wide, centred near the origin. save/restore
     * keeps the translate and scale from leaking into later drawing.
     */
    private void shop(Canvas canvas, float x, float y, float scale) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        box(canvas, -75, -45, 75, 70, 12, 0xFF153B64);
        box(canvas, -63, -35, 63, 60, 8, 0xFFFFFFFF);
        box(canvas, -51, -8, 5, 42, 7, 0xFF38BDF8);
        box(canvas, 20, -8, 52, 60, 7, 0xFF1689D8);
        box(canvas, -83, -75, 83, -39, 8, 0xFF1689D8);
        // Five awning stripes, each 33.2 wide, span −83 to 83 and alternate between two blues.
        for (int i = 0; i < 5; i++)
            box(canvas, -83 + i * 33.2f, -63, -83 + (i + 1) * 33.2f, -28, 13,
                    i % 2 == 0 ? 0xFF38BDF8 : 0xFF1689D8);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(4);
        canvas.drawLine(-39, 7, -25, -5, paint);
        canvas.drawLine(-39, 22, -12, -2, paint);
        canvas.drawCircle(43, 26, 3, paint);
        canvas.restore();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // unit fits a 390×720 design into the view. For example, 780×1440 gives unit 2, and
        // 780×720 gives min(2, 1) = 1.
        float w = getWidth(), h = getHeight(), unit = Math.min(w / 390f, h / 720f);
        float cx = w / 2f, logoCy = h * .43f, street = h * .84f;
        canvas.drawColor(0xFFF0F9FF);
        paint.setColor(0xFFE0F2FE); canvas.drawCircle(w * .92f, h * .12f, w * .5f, paint);
        paint.setColor(0xFFE8F5FF); canvas.drawCircle(0, street, w * .52f, paint);
        // Each phase maps its own slice of progress to 0..1. first covers 0.20–0.58, full covers
        // 0.65–0.87 and bridge covers 0.87–1.0. For example, progress 0.39 gives first = ease(0.5)
        // = 0.5.
        float first = ease((progress - .20f) / .38f);
        float full = ease((progress - .65f) / .22f);
        float bridge = ease((progress - .87f) / .13f);
        float fade = 1f - bridge;
        // The shops and bars are drawn into one layer whose alpha falls from 255 to 0 as full
        // rises, so they fade out together. restoreToCount(group) composites the layer.
        int group = canvas.saveLayerAlpha(0, 0, w, h, (int) (255 * (1f - full)));
        canvas.save(); canvas.translate(cx, logoCy); canvas.scale(unit, unit);
        paint.setColor(0xFFC9E5F8); canvas.drawOval(-155, 75, 155, 93, paint);
        for (int i = 0; i < 3; i++) {
            // Bar tops rise by 50, 85 and 120 units times first, while the bottoms stay fixed at
            // −65.
            float top = -75 - (50 + i * 35f) * first;
            box(canvas, -115 + i * 80f, top, -55 + i * 80f, -65, 12, i == 2 ? 0xFFB4DDF7 : 0xFFCEEAFA);
        }
        shop(canvas, -100f * first, 20f * first, .52f * first);
        shop(canvas, 100f * first, 20f * first, .52f * first);
        // The centre shop grows from 0.72 to 1.0 scale over the first 20% of progress, then gains
        // another 0.08 with first.
        shop(canvas, 0, 0, .72f + .28f * ease(progress / .20f) + .08f * first);
        canvas.restore(); canvas.restoreToCount(group);
        // As bridge goes from 0 to 1, the logo shrinks from 240 to 116 units and its centre moves
        // from logoCy to 90 units down.
        float logoSize = 240f * unit * fade + 116f * unit * bridge;
        float transitionCy = logoCy * fade + 90f * unit * bridge;
        paint.setAlpha((int) (255 * full));
        canvas.drawBitmap(logo, null, new RectF(cx - logoSize / 2, transitionCy - logoSize / 2,
                cx + logoSize / 2, transitionCy + logoSize / 2), paint);
        paint.setAlpha(255);
        // The caption changes at progress 0.27 and 0.65.
        String text = progress < .27f ? "Todo grande negócio começa pequeno."
                : progress < .65f ? "Cada venda, um novo passo." : "Seu negócio pronto para crescer.";
        // The colour is built as alpha << 24 | RGB, so the caption fades out as bridge rises.
        label(canvas, text, cx, h * .70f, 16 * unit, (int) (255 * fade) << 24 | 0x153B64, true);
        if (full > 0) label(canvas, "Meu PDV", cx, transitionCy + logoSize / 2 + 32 * unit, 28 * unit,
                (int) (255 * full) << 24 | 0x153B64, true);
        float barW = 110 * unit;
        box(canvas, cx - barW / 2, street, cx + barW / 2, street + 4 * unit, 2 * unit, 0xFFD2E9FA);
        // The filled part of the bar is barW × progress wide, so it tracks the animation directly.
        box(canvas, cx - barW / 2, street, cx - barW / 2 + barW * progress, street + 4 * unit, 2 * unit, 0xFF38BDF8);
    }
}
