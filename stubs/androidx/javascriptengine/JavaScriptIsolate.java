/*
 * Stand-in for androidx.javascriptengine.JavaScriptIsolate: one Rhino scope per isolate, so
 * globals defined by one script stay for the next; the value of each evaluated script comes back
 * as a string, and a script error fails the returned future.
 */
package androidx.javascriptengine;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class JavaScriptIsolate implements AutoCloseable {
  private final Scriptable scope;

  JavaScriptIsolate() {
    Context context = enter();
    try {
      scope = context.initStandardObjects();
    } finally {
      Context.exit();
    }
  }

  public Future<String> evaluateJavaScriptAsync(String code) {
    CompletableFuture<String> result = new CompletableFuture<>();
    Context context = enter();
    try {
      result.complete(Context.toString(context.evaluateString(scope, code, "isolate", 1, null)));
    } catch (RuntimeException error) {
      result.completeExceptionally(error);
    } finally {
      Context.exit();
    }
    return result;
  }

  private static Context enter() {
    Context context = Context.enter();
    // Interpreted, as on Android, where no bytecode can be generated.
    context.setOptimizationLevel(-1);
    context.setLanguageVersion(Context.VERSION_ES6);
    return context;
  }

  @Override
  public void close() {}
}
