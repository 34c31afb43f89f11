package app.tasks;

import com.google.android.gms.common.api.Status;

/** Exception carrying the {@link Status} of a failed call. */
public class ApiException extends Exception {
  /** The Status object corresponding to this exception. */
  @Deprecated protected final Status mStatus;

  public ApiException(Status status) {
    // The message is the status code and then its status message, or an empty string when that is null.
    super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
    this.mStatus = status;
  }

  /**
   * The status code for this failed task.
   */
  public int getStatusCode() {
    return mStatus.getStatusCode();
  }

  /**
   * The Status for this failed task.
   */
  public Status getStatus() {
    return mStatus;
  }
}
