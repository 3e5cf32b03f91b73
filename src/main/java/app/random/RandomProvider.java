/*
 * Adapts a subclass-supplied Random to IntSource, drawing each int from it.
 */
package app.random;

import java.util.Random;

public abstract class RandomProvider extends IntSource {
    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }
}
