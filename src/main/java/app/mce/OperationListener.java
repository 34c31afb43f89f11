package app.mce;

/**
 * Listener for operation results.
 */
public interface OperationListener<Operation> {
    /**
     * Will be called on success
     *
     * @param operation operation object
     */
    void onSuccess(Operation operation, OperationResult result);

    /**
     * Will be called on failure
     *
     * @param operation operation object
     */
    void onFailure(Operation operation, OperationResult result);
}
