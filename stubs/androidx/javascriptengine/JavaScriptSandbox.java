/*
 * Stand-in for androidx.javascriptengine.JavaScriptSandbox, which runs only inside the phone's
 * WebView sandbox process. Here every isolate it creates evaluates its scripts with Rhino.
 */
package androidx.javascriptengine;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class JavaScriptSandbox implements AutoCloseable {
  private JavaScriptSandbox() {}

  public static boolean isSupported() {
    return true;
  }

  public static Future<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
    return CompletableFuture.completedFuture(new JavaScriptSandbox());
  }

  public JavaScriptIsolate createIsolate() {
    return new JavaScriptIsolate();
  }

  @Override
  public void close() {}
}
