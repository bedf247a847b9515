package i;

import androidx.annotation.NonNull;

/** Told when the work of a {@link b_2} fails. */
public abstract class d_2 {
    public abstract void a(@NonNull Throwable e);
}
