/*
 * Exercises the static ApiModelHelper factories under Robolectric, checking that each builds or
 * wraps the platform object from its arguments.
 */
package local.preview.secrettrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Region;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.tracing.ApiModelHelper;

import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelperTest {
  @Test
  public void apiModelHelpers() {
    ApiModelHelper.doNothing();
    HashMap<Region, View> map = new HashMap<>();
    map.put(new Region(0, 0, 4, 4), new View(RuntimeEnvironment.getApplication()));
    assertEquals(1, ApiModelHelper.createTouchDelegateInfo(map).getRegionCount());
    assertEquals("hi", ApiModelHelper.createWebMessage("hi", null).getData());
    IOException cause = new IOException("x");
    assertSame(cause, ApiModelHelper.createUncheckedIOException(cause).getCause());
    // A null cause throws rather than producing a wrapper with no cause.
    assertThrows(NullPointerException.class, () -> ApiModelHelper.createUncheckedIOException(null));
    EditorInfo info = new EditorInfo();
    String[] types = {"image/png"};
    ApiModelHelper.setContentMimeTypes(info, types);
    // Changing the caller's array after the call shows in info, so the test expects the stored
    // array to be the caller's own.
    types[0] = "image/gif";
    assertEquals("image/gif", info.contentMimeTypes[0]);
  }
}
