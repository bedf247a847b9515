package i;

import androidx.annotation.Nullable;

/** Handed the value of a {@link b_2}. */
public interface w_2<T> {
    void d(@Nullable T value);
}
