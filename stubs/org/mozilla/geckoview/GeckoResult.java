// Stand-in for GeckoView's GeckoResult: a value or a failure that arrives later.
package org.mozilla.geckoview;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class GeckoResult<T> {
    final CompletableFuture<T> future = new CompletableFuture<>();

    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        // Consumers run here on whichever thread completes the future, not on a Looper as in
        // GeckoView.
        future.whenComplete((value, error) -> {
            if (error == null) valueConsumer.accept(value);
            else errorConsumer.accept(error);
        });
    }
}
