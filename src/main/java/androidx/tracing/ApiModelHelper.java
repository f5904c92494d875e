/*
 * Static one-line wrappers that build platform objects (touch delegate info, web messages,
 * unchecked IO exceptions) or set an editor's content MIME types, each passing its arguments
 * straight through with no checks of its own.
 */
package androidx.tracing;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public final class ApiModelHelper {
    /**
     * The body is empty, so a call has no effect.
     */
    public static void doNothing() {
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static WebMessage createWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static UncheckedIOException createUncheckedIOException(IOException cause) {
        return new UncheckedIOException(cause);
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // Stores the caller's array reference itself, so later edits to that array show through
        // editorInfo.
        editorInfo.contentMimeTypes = mimeTypes;
    }
}
