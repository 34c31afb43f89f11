/*
 * Carries the task id that ties each scheduled scan job to the id saved in BeaconScanSettings.
 */
package scanner;

import app.config.ConfigField;

public class ScanTask {

    @ConfigField
    private String taskId;

    public ScanTask() {
    }

    public String getTaskId() {
        return taskId;
    }

    public ScanTask(final String taskId) {
        this.taskId = taskId;
    }
}
