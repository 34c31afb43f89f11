package app.tasks;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.Status;

/**
 * Exception whose status can be resolved by starting a resolution.
 */
public class ResolvableApiException extends ApiException {
  public ResolvableApiException(Status status) {
    super(status);
  }

  /**
   * Starts the resolution of the status.
   *
   * @param activity Activity to use for starting the resolution.
   * @param requestCode The request code to use.
   * @throws IntentSender.SendIntentException If starting the resolution fails.
   * @see Status#startResolutionForResult(Activity, int)
   */
  public void startResolution(Activity activity, int requestCode)
      throws IntentSender.SendIntentException {
    // Delegates to the held status; a failure to start is thrown to the caller as
    // SendIntentException.
    getStatus().startResolutionForResult(activity, requestCode);
  }
}
