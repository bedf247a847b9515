package i;

import androidx.annotation.Nullable;

/** Handed the value of a {@link Single}. */
public interface ItemCallback<T> {
    /**
     * The value may be null, as with Single<Void> work that returns null.
     */
    void onItem(@Nullable T value);
}
