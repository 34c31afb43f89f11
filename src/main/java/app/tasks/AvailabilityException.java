/*
 * Exception over a map from API keys to connection results. It builds its message on each
 * getMessage call, listing every entry and saying whether all of the APIs failed or only some.
 */
package app.tasks;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.Preconditions;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An error indicating that one or more queried APIs were not available.
 */
public class AvailabilityException extends Exception {
  private final ArrayMap results;

  public AvailabilityException(ArrayMap results) {
    this.results = results;
  }

  @Override
  public String getMessage() {
    List<String> sources = new ArrayList<>();
    boolean allFailed = true;
    // allFailed stays true only when every result is unsuccessful. An empty map therefore gives
    // "None of the queried APIs are available. " with no entries, and one success among two gives
    // "Some...". A key mapped to null makes checkNotNull throw.
    for (ApiKey api : (Set<ApiKey>) results.keySet()) {
      ConnectionResult result =
          Preconditions.checkNotNull((ConnectionResult) results.get(api));
      allFailed &= !result.isSuccess();
      sources.add(api.zaa() + ": " + result);
    }
    StringBuilder formatted = new StringBuilder();
    if (allFailed) {
      formatted.append("None of the queried APIs are available. ");
    } else {
      formatted.append("Some of the queried APIs are unavailable. ");
    }
    formatted.append(TextUtils.join("; ", sources));
    return formatted.toString();
  }
}
