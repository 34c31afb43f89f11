package app.tasks;

/** Holder for a result of type T. */
public class ResultHolder<T extends Result> {
  /** The held result. */
  private Result result;

  /** Creates a ResultHolder with no result defined. */
  public ResultHolder() {
    // Null marks that no result has been set yet.
    result = null;
  }

  /** Creates a ResultHolder with a known result. */
  protected ResultHolder(T result) {
    this.result = result;
  }

}
