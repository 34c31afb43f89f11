package app.log;

import java.util.concurrent.Executor;

/**
 * An executor that run the task in current thread
 */
public class DirectExecutor implements Executor {

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
