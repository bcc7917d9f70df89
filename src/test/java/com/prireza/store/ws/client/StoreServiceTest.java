package com.prireza.store.ws.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.prireza.common.PrireZaConfig;
import com.prireza.store.ws.client.exceptions.UnauthorizedException;
import com.prireza.store.ws.client.jackson.model.FileType;
import com.prireza.store.ws.client.jackson.model.PadDataVO;
import com.prireza.store.ws.client.jackson.model.TaskDTO;
import com.prireza.store.ws.client.jackson.model.TaskStatus;
import com.prireza.store.ws.client.jackson.model.TaskType;
import com.prireza.store.ws.stub.StoreServer;
import com.ning.http.client.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job through StoreService and StoreWsClient against stand-in stores (stubs/) on free ports. */
public class StoreServiceTest {

	/**
	 * This holds a zero byte, a byte above 127, CRLF and a double dash. The round trips therefore
	 * check that binary bodies and multipart framing leave every byte unchanged.
	 */
	private static final byte[] MODEL = { 0, -1, 'f', 'e', '\r', '\n', '-', '-' };

	/**
	 * These are separate servers with separate memory, so a file written through one address is
	 * not found at the others.
	 */
	private static HttpServer store;
	private static HttpServer osgi;
	private static HttpServer solver;

	private StoreService service;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Port 0 takes a free port; port() reads back the real one.
		store = StoreServer.start(0);
		osgi = StoreServer.start(0);
		solver = StoreServer.start(0);
	}

	@Before
	public void useStandIns() {
		configure(store, osgi, solver);
	}

	private void configure(HttpServer storeServer, HttpServer osgiServer, HttpServer solverServer) {
		PrireZaConfig.storePort = port(storeServer);
		PrireZaConfig.osgiPort = port(osgiServer);
		PrireZaConfig.solverPort = port(solverServer);
		// getInstance gives the same shared object each time. init() is called after the ports are
		// set because the tests need that instance to use the new values.
		service = StoreService.getInstance();
		service.init();
	}

	private static String port(HttpServer server) {
		return Integer.toString(server.getAddress().getPort());
	}

	private static StoreWsClient client(HttpServer server) throws Exception {
		return new StoreWsClient(false, "localhost", port(server), PrireZaConfig.USER_PASSWORD, PrireZaConfig.USER_EMAIL, PrireZaConfig.USER_ID);
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private TaskDTO queuedTask(String wsTaskUuid) throws Exception {
		String woUuid = service.createWO("beam", "FeWorksheet", 1);
		service.saveModel(woUuid, MODEL);
		// This leaves an FE task whose model was saved; the tests expect it to be IN_QUEUE.
		return service.solveFETask(wsTaskUuid, woUuid);
	}

	@Test
	public void logInSendsTheTokenItWasGivenAndRefusesBlankCredentials() throws Exception {
		StoreWsClient client = client(store);
		String tasks = "/ws/mp/getTasksByStatusAndType?status=0&type=0";
		// The same client with the store's own URL gets 200.
		assertEquals(200, client.executeRequestNing(new AsyncHttpClient().prepareGet(client.getCurrentUrl() + tasks)).getStatusCode());
		assertThrows(UnauthorizedException.class, () -> client.executeRequestNing(new AsyncHttpClient().prepareGet("http://localhost:" + port(solver) + tasks)));
		// A password that is only a space makes the constructor throw.
		assertThrows(IllegalArgumentException.class, () -> new StoreWsClient(false, "localhost", port(store), " ", "user@localhost", ""));
		// The JDK default verifier is asked with no session. A false result shows that init left
		// no verifier that passes every host.
		assertFalse("host names are checked after init", HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", null));
		// Thirty round trips may add fewer than ten active threads, so requests can't each leave a
		// thread running.
		int threads = Thread.activeCount();
		for (int i = 0; i < 30; i++) {
			client.getTask(service.createTask("ws-0", TaskType.FE, "fe", "", "").getUuid());
		}
		assertTrue("threads are reused", Thread.activeCount() < threads + 10);
	}

	@Test
	public void worksheetObjectFilesAreSavedAndReadBack() throws Exception {
		String woUuid = service.createWO("plate", "FeWorksheet", 7);
		service.saveModel(woUuid, MODEL);
		service.saveModelView(woUuid, bytes("view"));
		service.saveModelView(woUuid, "side.jsonp", bytes("side"));
		service.saveTexture(woUuid, "steel.png", bytes("texture"));
		StoreWsClient osgiClient = client(osgi);
		assertArrayEquals(MODEL, service.getGMModelByWoUuid(woUuid));
		assertArrayEquals(bytes("view"), osgiClient.getFileAsBytes(woUuid, FileType.WSO_DISPLAY, "view.jsonp"));
		assertArrayEquals(bytes("side"), osgiClient.getFileAsBytes(woUuid, FileType.WSO_DISPLAY, "side.jsonp"));
		assertArrayEquals(bytes("texture"), osgiClient.getFileAsBytes(woUuid, FileType.WSO_TEXTURE, "steel.png"));
	}

	@Test
	public void tasksAreCreated() throws Exception {
		TaskDTO task = service.createTask("ws-1", TaskType.FE, "fe", "a:1", "");
		assertEquals(task.getUuid(), service.getTasksByUuid(task.getUuid()).getUuid());
		service.generatePreview("ws-2", "wo-2");
		assertEquals(1, service.getTasksByStatusAndType(TaskStatus.UPLOADING_MODEL, TaskType.PREVIEW).size());
		TaskDTO wsTask = service.solveWSTask("ws-3");
		assertEquals(wsTask.getSolutionUuid(), service.getTasksByUuid(wsTask.getUuid()).getSolutionUuid());

		StoreWsClient client = client(store);
		TaskDTO calculation = client.startCalculation(42);
		assertEquals(calculation.getUuid(), client.getTask(calculation.getUuid()).getUuid());
		PadDataVO pad = client.createPadData(42, "pad-1", "x=1");
		assertEquals(42, pad.wsObjId);
		assertEquals("pad-1", pad.padUuid);
		assertEquals("x=1", pad.data);
		// The upload answer is JSON that echoes the file name, so it is checked as text.
		assertTrue(client.uploadNewModel("new.fe", MODEL).contains("\"fileName\":\"new.fe\""));
		File file = folder.newFile();
		Files.write(file.toPath(), MODEL);
		// The file is uploaded from a temp file, then read back from the same store byte for byte.
		client.uploadFile("wo-3", FileType.WSO_SER, "model.fe", file);
		assertArrayEquals(MODEL, client.getFileAsBytes("wo-3", FileType.WSO_SER, "model.fe"));
	}

	@Test
	public void solveFETaskQueuesTheModelOnTheSolver() throws Exception {
		TaskDTO task = queuedTask("ws-4");
		assertEquals(TaskStatus.IN_QUEUE.ordinal(), service.getTasksByUuid(task.getUuid()).getStatus());
		// solveFETask copies the model under the solution's uuid, where getGMModel finds it.
		assertArrayEquals(MODEL, service.getGMModel(task.getSolutionUuid()));
		// An unknown worksheet object uuid makes solveFETask throw.
		assertThrows(Exception.class, () -> service.solveFETask("ws-8", "no-such-wo"));
	}

	@Test
	public void solverReportsAndSavesItsResults() throws Exception {
		TaskDTO task = queuedTask("ws-5");
		String solutionUuid = task.getSolutionUuid();
		// This uses anyMatch rather than get(0) because the shared store still holds queued tasks
		// left by other tests.
		assertTrue(service.getTasksByStatusAndType(TaskStatus.IN_QUEUE, TaskType.FE).stream().anyMatch(queued -> queued.getUuid().equals(task.getUuid())));
		service.updateTaskProgress(task.getUuid(), 0.5f, "meshing");
		service.updateSolutionStatus(solutionUuid, "converged");
		service.updateSolutionResult(solutionUuid, "2 steps");
		service.updateTaskStatus(task.getUuid(), TaskStatus.SOLVED);
		assertEquals(TaskStatus.SOLVED.ordinal(), service.getTasksByUuid(task.getUuid()).getStatus());
		StoreWsClient storeClient = client(store);
		// A raw GET of the stored task shows fields that TaskDTO does not map.
		String kept = storeClient.executeRequestNing(new AsyncHttpClient().prepareGet(storeClient.getCurrentUrl() + "/api/jsonws/getTask/uuid/" + task.getUuid())).getResponseBody();
		assertTrue(kept, kept.contains("\"progress\":0.5,\"state\":\"meshing\",\"solutionStatus\":\"converged\",\"solutionResult\":\"2 steps\""));

		service.saveFEResult(solutionUuid, 0, bytes("step 0"));
		service.saveSolutionView(solutionUuid, "solution.jsonp", bytes("solution view"));
		service.uploadSolutionDisplayResult(solutionUuid, "display.jsonp", bytes("display"));
		service.uploadSolutionDisplayFEResult(solutionUuid, "fe.jsonp", bytes("fe display"));
		assertArrayEquals(bytes("step 0"), client(solver).getFileAsBytes(solutionUuid, FileType.SOLUTION_SER_RESULT, "fe_0.fe"));
		assertArrayEquals(bytes("solution view"), client(osgi).getFileAsBytes(solutionUuid, FileType.SOLUTION_DISPLAY, "solution.jsonp"));
		assertArrayEquals(bytes("display"), storeClient.getFileAsBytes(solutionUuid, FileType.SOLUTION_DISPLAY, "display.jsonp"));
		assertArrayEquals(bytes("fe display"), storeClient.getFileAsBytes(solutionUuid, FileType.SOLUTION_DISPLAY_RESULT, "fe.jsonp"));
	}

	/**
	 * solveAndWait blocks until the background solver ends the task, so the timeout bounds a hang.
	 */
	@Test(timeout = 60000)
	public void solveAndWaitCopiesEachStepWhereGetFEResultReadsIt() throws Exception {
		// The store must be fresh because the solver thread takes the first IN_QUEUE FE task. A
		// queued task left by another test would be taken instead.
		HttpServer storeAndOsgi = StoreServer.start(0);
		// The first run keeps store and osgi on separate servers, and the second uses one server
		// as both. getFEResult has to find the steps in either layout.
		configure(storeAndOsgi, StoreServer.start(0), StoreServer.start(0));
		solveAndReadSteps();
		// The first task is COMPLETED by now, so the new solver thread picks up only the second
		// one.
		configure(storeAndOsgi, storeAndOsgi, StoreServer.start(0));
		solveAndReadSteps();

		String failing = solveWorksheet(TaskStatus.FAILED);
		// The solver thread ends the task as FAILED, so solveAndWait throws.
		assertThrows(Exception.class, () -> service.solveAndWaitAndDownloadFEResults("ws-7", failing));
		// This is checked before the interrupted case below, which adds a second FAILED task.
		assertEquals(1, service.getTasksByStatusAndType(TaskStatus.FAILED, TaskType.FE).size());
		TaskDTO interrupted = service.createTask("ws-9", TaskType.FE, "fe", "a:1", "");
		// The interrupt flag is set before waitSolution starts. The wait then throws
		// InterruptedException and leaves the task FAILED.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, () -> service.waitSolution(interrupted.getUuid()));
		assertEquals(TaskStatus.FAILED.ordinal(), service.getTasksByUuid(interrupted.getUuid()).getStatus());
	}

	private void solveAndReadSteps() throws Exception {
		TaskDTO task = service.solveAndWaitAndDownloadFEResults("ws-6", solveWorksheet(TaskStatus.SOLVED));
		// Once the solver sets SOLVED, the task solveAndWait returns reads back as COMPLETED.
		assertEquals(TaskStatus.COMPLETED.ordinal(), service.getTasksByUuid(task.getUuid()).getStatus());
		assertArrayEquals(bytes("step 0"), service.getFEResult(task.getSolutionUuid(), 0));
		assertArrayEquals(bytes("step 1"), service.getFEResult(task.getSolutionUuid(), 1));
	}

	/** A worksheet object with a model, and a solver that saves two steps of the next queued task and ends it with the outcome. */
	private String solveWorksheet(TaskStatus outcome) throws Exception {
		String woUuid = service.createWO("beam", "FeWorksheet", 1);
		service.saveModel(woUuid, MODEL);
		// The thread starts before the solve so it can poll. It waits until a task is queued and
		// then works on the first one.
		new Thread(() -> {
			try {
				List<TaskDTO> queued;
				while ((queued = service.getTasksByStatusAndType(TaskStatus.IN_QUEUE, TaskType.FE)).isEmpty()) {
					Thread.sleep(100);
				}
				service.saveFEResult(queued.get(0).getSolutionUuid(), 0, bytes("step 0"));
				service.saveFEResult(queued.get(0).getSolutionUuid(), 1, bytes("step 1"));
				// Both steps are saved before the status changes, so they exist by the time a
				// waiter sees the outcome.
				service.updateTaskStatus(queued.get(0).getUuid(), outcome);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		return woUuid;
	}

	@Test
	public void aMissingFileAndAnErrorAnswerThrow() throws Exception {
		StoreWsClient client = client(store);
		assertThrows(Exception.class, () -> client.getFileAsBytes("none", FileType.WSO_SER, "model.fe"));
		// Plain text that only mentions an error reads back fine. A JSON object with an error
		// field, as below, is taken as an error answer and throws.
		client.uploadFile("log", FileType.WSO_DISPLAY, "log.txt", bytes("an error was logged"));
		assertArrayEquals(bytes("an error was logged"), client.getFileAsBytes("log", FileType.WSO_DISPLAY, "log.txt"));
		client.uploadFile("log", FileType.WSO_DISPLAY, "answer.json", bytes("{\"error\":\"disk full\"}"));
		assertThrows(Exception.class, () -> client.getFileAsBytes("log", FileType.WSO_DISPLAY, "answer.json"));
	}
}
