/*
 * Example: creates a worksheet object, saves its model and solves it while a second thread plays
 * the solver, then prints step 0 of the result. It talks to the store at PrireZaConfig's defaults,
 * for instance the stand-in in stubs/ started on port 8080.
 */

import com.prireza.store.ws.client.StoreService;
import com.prireza.store.ws.client.jackson.model.TaskDTO;
import com.prireza.store.ws.client.jackson.model.TaskStatus;
import com.prireza.store.ws.client.jackson.model.TaskType;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class SolveExample {

	public static void main(String[] args) throws Exception {
		StoreService store = StoreService.getInstance();
		String woUuid = store.createWO("beam", "FeWorksheet", 1);
		store.saveModel(woUuid, "beam, 3 nodes".getBytes(StandardCharsets.UTF_8));

		// solveAndWaitAndDownloadFEResults waits until the task ends, so the solver has to run on
		// its own thread, started before that call.
		Thread solver = new Thread(() -> {
			try {
				List<TaskDTO> queued;
				while ((queued = store.getTasksByStatusAndType(TaskStatus.IN_QUEUE, TaskType.FE)).isEmpty()) {
					Thread.sleep(200);
				}
				// The first queued FE task, which is this example's only if no one else queues FE
				// tasks on that store.
				TaskDTO task = queued.get(0);
				String model = new String(store.getGMModel(task.getSolutionUuid()), StandardCharsets.UTF_8);
				for (int step = 0; step < 2; step++) {
					store.saveFEResult(task.getSolutionUuid(), step, ("step " + step + " of " + model).getBytes(StandardCharsets.UTF_8));
					// Progress (step + 1) / 2f: 0.5 after step 0, 1.0 after step 1.
					store.updateTaskProgress(task.getUuid(), (step + 1) / 2f, "step " + step);
				}
				store.updateSolutionStatus(task.getSolutionUuid(), "converged");
				store.updateSolutionResult(task.getSolutionUuid(), "2 steps");
				// SOLVED lets the waiting call return; FAILED would make it throw.
				store.updateTaskStatus(task.getUuid(), TaskStatus.SOLVED);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		solver.start();

		TaskDTO task = store.solveAndWaitAndDownloadFEResults("example", woUuid);
		System.out.println("read back: " + new String(store.getFEResult(task.getSolutionUuid(), 0), StandardCharsets.UTF_8));
		System.exit(0);
	}
}
