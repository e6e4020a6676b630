/*
 * A timer task bound to one system. It builds that system's job controller on the first run and
 * reuses it on every later run.
 */
package wfr.com;

import java.util.TimerTask;

/**
 * Runs the scheduled flow jobs of a system: WFRSystem schedules this task every minute and each run
 * hands on to the system's FlowJobController, which runs the jobs due at that minute.
 */
public class FlowJobTaskController extends TimerTask {
	private WFRSystem system;

	public FlowJobTaskController(WFRSystem system) {
		this.system = system;
	}

	@Override
	public void run() {
		// The controller is kept on the system's own field, so later runs and any other code
		// reading that field share one instance.
		if (system.flowJob == null) {
			system.flowJob = new FlowJobController(system);
		}
		system.flowJob.run();
	}
}
