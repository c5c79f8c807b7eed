/*
 * Checks that the manifest offers WellnessWallpaperService as the package's only wallpaper
 * service, with its description string. It then drives one engine by hand. Becoming visible draws
 * one frame at once, with a clock line and each of twelve hour names. Further frames follow while
 * the engine is visible, none come while it is hidden, and none after onDestroy. Robolectric
 * attaches no surface to an engine, so SystemSurface shadows getSurfaceHolder to hand back a
 * mocked holder whose lockCanvas records each canvas it gives out as a frame.
 */
package cn.jalsavel.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WellnessWallpaperServiceTest.SystemSurface.class)
public final class WellnessWallpaperServiceTest {
  /** Plays the system's surface, which Robolectric never attaches to an engine. */
  @Implements(WallpaperService.Engine.class)
  public static final class SystemSurface {
    /**
     * Static because the shadow is built by Robolectric, not by the test. The test sets it before
     * creating the service.
     */
    static SurfaceHolder holder;

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
      return holder;
    }
  }

  @Test
  public void pickerFindsTheClockWhichRedrawsEachSecondOnlyWhileVisible() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PackageManager packages = context.getPackageManager();
    // WallpaperInfo reads the service's wallpaper meta-data, which is only present when it is
    // queried with GET_META_DATA.
    List<ResolveInfo> found = packages.queryIntentServices(
        new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
    assertEquals(1, found.size());
    WallpaperInfo info = new WallpaperInfo(context, found.get(0));
    assertEquals(WellnessWallpaperService.class.getName(), info.getServiceName());
    assertEquals(context.getString(R.string.wallpaper_description),
        info.loadDescription(packages).toString());

    List<Canvas> frames = new ArrayList<>();
    SurfaceHolder holder = mock(SurfaceHolder.class);
    Surface surface = new Surface(new SurfaceTexture(0));
    when(holder.getSurface()).thenReturn(surface);
    when(holder.lockCanvas()).thenAnswer(call -> {
      // Each lock gets a new 1080 by 2400 canvas, so the count of canvases is the count of frames
      // drawn.
      Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888));
      frames.add(canvas);
      return canvas;
    });
    SystemSurface.holder = holder;
    WallpaperService service =
        Robolectric.buildService(WellnessWallpaperService.class).create().get();
    WallpaperService.Engine engine = service.onCreateEngine();
    engine.onSurfaceCreated(holder);
    engine.onVisibilityChanged(true);
    // Becoming visible draws exactly one frame right away.
    assertEquals(1, frames.size());
    ShadowCanvas frame = shadowOf(frames.get(0));
    List<String> texts = new ArrayList<>();
    // ShadowCanvas records every drawText call, and these are its texts in order.
    for (int index = 0; index < frame.getTextHistoryCount(); index++) {
      texts.add(frame.getDrawnTextEvent(index).text);
    }
    // The clock line is the label, two spaces, then a two-digit hour, minute and second.
    assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("北京时间  \\d\\d:\\d\\d:\\d\\d")));
    // split("") yields each of the twelve characters, and each must appear followed by 时.
    for (String branch : "子丑寅卯辰巳午未申酉戌亥".split("")) {
      assertTrue(branch, texts.contains(branch + "时"));
    }

    // The delay follows the wall clock while the looper's clock is Robolectric's, so one idled
    // second may hold more than one frame.
    idle(1000);
    int drawn = frames.size();
    // The first frame plus at least one more drawn by the ticking clock.
    assertTrue(drawn >= 2);
    engine.onVisibilityChanged(false);
    idle(3000);
    // While hidden, three idled seconds add no frame.
    assertEquals(drawn, frames.size());

    engine.onVisibilityChanged(true);
    engine.onDestroy();
    idle(3000);
    // Becoming visible again draws one frame, and after onDestroy no tick adds another.
    assertEquals(drawn + 1, frames.size());
  }

  private static void idle(long millis) {
    // Advances Robolectric's main-looper clock and runs every task that falls due within that
    // span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
