/*
 * Runs a live wallpaper that redraws a 24-hour clock every second in Shanghai time. Each engine
 * tracks visibility, surface readiness and destruction. Every lifecycle callback that may need a
 * picture calls drawFrame, which draws only when all three allow and then reschedules itself on
 * the main looper for the next whole second. render lays out a fixed 400 by 600 design scaled to
 * the screen: a title, date and digital time, a wheel of twelve labelled sectors with the current
 * one highlighted, a 24-hour hand, a seconds hand and a caption for the current sector.
 */
package cn.jalsavel.offline;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Live wallpaper drawing a traditional Chinese twelve-branch wellness clock. */
public final class WellnessWallpaperService extends WallpaperService {
  @Override
  public Engine onCreateEngine() {
    return new ClockEngine();
  }

  final class ClockEngine extends Engine {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A fixed zone means the time and highlighted sector ignore the device's time zone.
     */
    private final ZoneId zone = ZoneId.of("Asia/Shanghai");
    private final DateTimeFormatter date =
        DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", Locale.CHINA);
    private final DateTimeFormatter digital =
        DateTimeFormatter.ofPattern("HH:mm:ss", Locale.CHINA);
    /**
     * Both arrays share slot indexes 0 to 11, slot 0 drawn at the top, so slot i pairs the i-th
     * entry of each.
     */
    private final String[] organs =
        {"胆", "肝", "肺", "大肠", "胃", "脾", "心", "小肠", "膀胱", "肾", "心包", "三焦"};
    private final String[] branches =
        {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    /**
     * One Runnable instance, so removeCallbacks can find and drop the pending frame.
     */
    private final Runnable frame = this::drawFrame;
    private boolean visible;
    private boolean surfaceReady;
    private boolean destroyed;

    @Override
    public void onVisibilityChanged(boolean visibleNow) {
      visible = visibleNow;
      // Cancelling first stops a hidden engine from drawing and keeps a second frame loop from
      // starting.
      handler.removeCallbacks(frame);
      if (visible) drawFrame();
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
      super.onSurfaceCreated(holder);
      surfaceReady = true;
      if (visible) drawFrame();
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      super.onSurfaceChanged(holder, format, width, height);
      if (visible) drawFrame();
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
      if (visible) drawFrame();
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      // Cleared before the superclass call so no later frame locks a released surface.
      surfaceReady = false;
      handler.removeCallbacks(frame);
      super.onSurfaceDestroyed(holder);
    }

    @Override
    public void onDestroy() {
      destroyed = true;
      visible = false;
      surfaceReady = false;
      // Clears every pending message, not just the frame, so nothing runs after the engine is
      // gone.
      handler.removeCallbacksAndMessages(null);
      super.onDestroy();
    }

    private void drawFrame() {
      // Removing any pending frame means calls from several callbacks leave at most one scheduled.
      handler.removeCallbacks(frame);
      if (!visible || !surfaceReady || destroyed) return;
      SurfaceHolder holder = getSurfaceHolder();
      Canvas canvas = null;
      try {
        // lockCanvas can return null; then nothing is drawn or posted, but the next frame is still
        // scheduled.
        if (holder.getSurface().isValid()) canvas = holder.lockCanvas();
        if (canvas != null) render(canvas, ZonedDateTime.now(zone));
      } catch (IllegalArgumentException | IllegalStateException surfaceStopped) {
        // A surface may disappear while a frame is being drawn.
      } finally {
        if (canvas != null) {
          try {
            holder.unlockCanvasAndPost(canvas);
          } catch (IllegalArgumentException | IllegalStateException surfaceStopped) {
            // The surface may already be released.
          }
        }
      }
      if (visible && surfaceReady && !destroyed) {
        // Aligns to the next whole second: at 250 ms past it waits 750 ms, and exactly on a
        // boundary a full 1000 ms; floorMod keeps the remainder non-negative.
        long delay = 1000 - Math.floorMod(System.currentTimeMillis(), 1000);
        handler.postDelayed(frame, delay);
      }
    }

    private void text(
        Canvas canvas, String value, float x, float y, float size, int color) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);
      paint.setTextSize(size);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(value, x, y, paint);
    }

    private void hand(
        Canvas canvas, float centerX, float centerY, float length,
        float degrees, float width, int color) {
      // Degrees run clockwise from the top: subtracting 90 turns 0 into straight up, since canvas
      // y grows downward.
      double radians = Math.toRadians(degrees - 90);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(width);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(color);
      canvas.drawLine(
          centerX,
          centerY,
          centerX + (float) Math.cos(radians) * length,
          centerY + (float) Math.sin(radians) * length,
          paint);
    }

    private void render(Canvas canvas, ZonedDateTime now) {
      int ink = Color.rgb(40, 94, 74);
      int gold = Color.rgb(188, 160, 106);
      int paper = Color.rgb(248, 243, 230);
      canvas.drawColor(Color.rgb(247, 242, 227));

      // Uniform scale fitting the 400 by 600 design, centred by the translate; e.g. a 1080 by 2400
      // canvas gives min(2.7, 4.0) = 2.7 and a vertical offset of (2400 - 1620) / 2 = 390.
      float scale = Math.min(canvas.getWidth() / 400f, canvas.getHeight() / 600f);
      canvas.save();
      canvas.translate(
          (canvas.getWidth() - 400f * scale) / 2f,
          (canvas.getHeight() - 600f * scale) / 2f);
      canvas.scale(scale, scale);
      float clockX = 200f;
      float clockY = 330f;

      text(canvas, "息问 · 经络养生时钟", 200, 70, 23, ink);
      text(canvas, now.format(date), 200, 99, 14, ink);
      text(canvas, "北京时间  " + now.format(digital), 200, 129, 20, ink);

      // Each sector covers two hours starting at an odd hour, so adding one before halving maps
      // 23:00 to 00:59 to slot 0, 01:00 to 02:59 to slot 1, and 13:xx to slot 7.
      int branch = ((now.getHour() + 1) % 24) / 2;
      RectF wheel = new RectF(28, 158, 372, 502);
      for (int slot = 0; slot < 12; slot++) {
        paint.setStyle(Paint.Style.FILL);
        // The current sector is filled in ink with its labels in paper colour; the rest alternate
        // two light fills.
        paint.setColor(slot == branch ? ink : slot % 2 == 0 ? paper : Color.rgb(242, 234, 212));
        // Slot spans slot*30-105 to slot*30-75 degrees, centred on the label angle slot*30-90, so
        // slot 0 is centred at the top.
        float startAngle = slot * 30 - 105;
        canvas.drawArc(wheel, startAngle, 30, true, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.6f);
        paint.setColor(gold);
        canvas.drawArc(wheel, startAngle, 30, true, paint);
        double radians = Math.toRadians(slot * 30 - 90);
        float organX = clockX + (float) Math.cos(radians) * 135;
        float organY = clockY + (float) Math.sin(radians) * 135;
        text(canvas, organs[slot], organX, organY + 6, 18, slot == branch ? paper : ink);
        float branchX = clockX + (float) Math.cos(radians) * 104;
        float branchY = clockY + (float) Math.sin(radians) * 104;
        text(
            canvas,
            branches[slot] + "时",
            branchX,
            branchY + 4,
            12,
            slot == branch ? paper : ink);
      }

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(paper);
      // The paper disc covers the sectors' inner ends, leaving room for the centre label and the
      // hands.
      canvas.drawCircle(clockX, clockY, 72, paint);
      text(canvas, branches[branch] + "时", clockX, 305, 18, ink);
      // 15 degrees per hour on a 24-hour dial keeps the hand inside the highlighted sector: 23:00
      // gives 345 degrees, within slot 0's span of -15 to 15 around the top.
      float hourDegrees =
          (now.getHour() + now.getMinute() / 60f + now.getSecond() / 3600f) * 15f;
      hand(canvas, clockX, clockY, 91, hourDegrees, 4, gold);
      // Six degrees per second makes one full turn a minute.
      hand(canvas, clockX, clockY, 62, now.getSecond() * 6, 1.5f, Color.rgb(163, 65, 53));
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(ink);
      canvas.drawCircle(clockX, clockY, 5, paint);

      text(
          canvas,
          "传统十二时辰配属 · " + branches[branch] + "时对应" + organs[branch] + "经",
          200,
          532,
          14,
          ink);
      text(canvas, "传统文化学习参考，不用于诊断或按时针刺", 200, 558, 11, ink);
      // Undoes the translate and scale saved above.
      canvas.restore();
    }
  }
}
