/*
 * String-keyed map store. get may return null, which callers must handle; set needs a non-null key
 * and a non-null map.
 */
package fi.selbenix.maggio.library.paywall;

import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MeterDataStore {
    @Nullable
    Map<String, Object> get(@NotNull String key);
    void set(@NotNull String key, @NotNull Map<String, ? extends Object> data);
}
