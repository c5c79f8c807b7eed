/*
 * Checks that the launcher intent opens MainActivity, and that both bridges are registered for the
 * asset origin alone. Also checks that the page loads at its fixed URL with its fragment and that
 * the asset loader serves app.html. Finally, neither bridge answers once the activity has been
 * destroyed.
 */
package cn.jalsavel.offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  @Test
  public void launcherShowsTheCommunityPageWithBothBridgesUntilDestroyed() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The package's launch intent must resolve to MainActivity.
    assertEquals(MainActivity.class.getName(), context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
    Page page = new Page();
    Set<String> origin = Set.of("https://appassets.androidplatform.net");
    // These origin sets are the ones Page recorded from its faked addWebMessageListener.
    assertEquals(origin, page.origins.get("XiwenPublicRead"));
    assertEquals(origin, page.origins.get("XiwenGuestWrite"));
    assertEquals("https://appassets.androidplatform.net/assets/public/app.html#community",
        page.web.getUrl());

    WebResourceRequest request = mock(WebResourceRequest.class);
    when(request.getUrl()).thenReturn(
        Uri.parse("https://appassets.androidplatform.net/assets/public/app.html"));
    // The client passes the request to the WebViewAssetLoader, which maps /assets/ to the APK's
    // assets.
    WebResourceResponse served =
        shadowOf(page.web).getWebViewClient().shouldInterceptRequest(page.web, request);
    assertEquals("text/html", served.getMimeType());
    // The served page mentions the write bridge by name.
    assertTrue(new String(served.getData().readAllBytes(), UTF_8).contains("XiwenGuestWrite"));

    // Destroying runs onDestroy, which closes both bridges, so neither replies within 500 ms.
    page.activity.destroy();
    String records = Page.writeMessage("records", "", "", "", "", "", false).toString();
    assertNull(page.post("XiwenGuestWrite", records, Page.ORIGIN, true, 500));
    String list = "{\"id\":\"r1\",\"operation\":\"list\",\"room\":\"广场\",\"post\":\"\",\"before\":\"\"}";
    assertNull(page.post("XiwenPublicRead", list, Page.ORIGIN, true, 500));
  }
}
