/*
 * Supplies integers through an abstract nextInt, with a shared defaultSource that forwards each
 * call to the static source.
 */
package app.random;

import java.io.Serializable;

public abstract class IntSource {
    public static final DefaultIntSource defaultSource = new DefaultIntSource();
    public final static IntSource source = new StoredRandomProvider();
    public abstract int nextInt();
    public static final class DefaultIntSource extends IntSource implements Serializable {
        @Override
        public final int nextInt() {
            // Delegates to the static provider.
            return source.nextInt();
        }
    }
}
