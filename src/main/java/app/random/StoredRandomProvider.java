package app.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class StoredRandomProvider extends RandomProvider {
    public final RandomThreadLocal storage = new RandomThreadLocal();
    /** Returns the Random that storage holds for the calling thread. */
    @Override
    public final Random getRandom() {
        Random random = storage.get();
        Intrinsics.checkNotNullExpressionValue(random, "storage.get()");
        return random;
    }
}
