package app.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class StoredRandomProvider extends RandomProvider {
    public final RandomThreadLocal storage = new RandomThreadLocal();
    /**
     * Returns the Random that storage holds for the calling thread, cast without checking its
     * type.
     */
    @Override
    public final Random getRandom() {
        Object obj = this.storage.get();
       Intrinsics.checkNotNullExpressionValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
