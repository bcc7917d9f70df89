/*
 * Wraps four web-service clients in one shared instance that drives finite-element tasks. A task
 * record is created on the store service, and the worksheet object's model is copied from osgi
 * storage to solver storage. The task is then polled until it is solved or failed, and per-step
 * result files are copied back to osgi storage. Task and solution metadata calls all go through
 * the store client, while model, view, texture and result files go to the storage each method
 * names. Failures while preparing or polling a task mark it FAILED before the exception is
 * rethrown.
 */
package com.prireza.store.ws.client;

import com.prireza.common.PrireZaConfig;
import com.prireza.store.ws.client.jackson.model.DtoList;
import com.prireza.store.ws.client.jackson.model.FileType;
import com.prireza.store.ws.client.jackson.model.TaskDTO;
import com.prireza.store.ws.client.jackson.model.TaskStatus;
import com.prireza.store.ws.client.jackson.model.TaskType;
import com.prireza.store.ws.client.jackson.model.WorksheetObjDto;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Every caller gets the one instance from getInstance, so all share the four clients that init
 * builds.
 */
public class StoreService {

	/**
	 * Handles task records and solution status or result metadata on the store host.
	 */
	private StoreWsClient storeWsClient;
	/**
	 * Built from the same store host settings as storeWsClient, but used only for the solution
	 * display uploads.
	 */
	private StoreWsClient osgiStoreWsClient;
	/**
	 * Holds solver-side files: the copied model and the per-step results that saveFEResult writes.
	 */
	private StoreWsClient solverWsClient;
	/**
	 * Holds worksheet objects, their model, view and texture files, and the results copied back by
	 * uploadResults.
	 */
	private StoreWsClient osgiWsClient;

	private static StoreService instance;

	private StoreService()
	{

	}

	/**
	 * init runs only on the first call; later calls return the same object without reconnecting.
	 */
	public static StoreService getInstance()
	{
		if(instance==null)
		{
			instance = new StoreService();
			instance.init();
		}

		return instance;
	}

	/**
	 * The osgi and solver clients each use their own host, port and SSL flag, but all four share
	 * one set of user credentials from PrireZaConfig.
	 */
	public void init()
	{
		try
		{
			storeWsClient = new StoreWsClient(PrireZaConfig.storeIsSsl, PrireZaConfig.storeHost, PrireZaConfig.storePort, PrireZaConfig.USER_PASSWORD, PrireZaConfig.USER_EMAIL, PrireZaConfig.USER_ID);
			osgiStoreWsClient = new StoreWsClient(PrireZaConfig.storeIsSsl, PrireZaConfig.storeHost, PrireZaConfig.storePort, PrireZaConfig.USER_PASSWORD, PrireZaConfig.USER_EMAIL, PrireZaConfig.USER_ID);
			osgiWsClient = new StoreWsClient(PrireZaConfig.osgiIsSsl, PrireZaConfig.osgiHost, PrireZaConfig.osgiPort, PrireZaConfig.USER_PASSWORD, PrireZaConfig.USER_EMAIL, PrireZaConfig.USER_ID);
			solverWsClient = new StoreWsClient(PrireZaConfig.solverIsSsl, PrireZaConfig.solverHost, PrireZaConfig.solverPort, PrireZaConfig.USER_PASSWORD, PrireZaConfig.USER_EMAIL, PrireZaConfig.USER_ID);
		}
		catch(Exception e)
		{
			// Checked constructor failures are wrapped so that getInstance can propagate them
			// without declaring an exception.
			throw new RuntimeException(e);
		}
	}

	public static void setNoValidation() throws Exception
	{
		TrustManager[] trustAllCerts = 
		{
			new X509TrustManager()
			{
				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					return null;
				}

				@Override
				public void checkClientTrusted(
						X509Certificate[] certs,
						String authType)
				{
				}

				@Override
				public void checkServerTrusted(
						X509Certificate[] certs,
						String authType)
				{

				}
			}
		};

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		HostnameVerifier allHostsValid = new HostnameVerifier()
		{
			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				return true;
			}
		};
		HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
	}

	/**
	 * waitSolution returns on SOLVED as well as FAILED, so the status is fetched again here.
	 * Results are copied only when the task did not fail; otherwise this throws with the task
	 * uuid.
	 */
	public TaskDTO solveAndWaitAndDownloadFEResults(String wsTaskUuid, String woUuid) throws Exception
	{
		TaskDTO task = solveAndWait(wsTaskUuid, woUuid);
		// getStatus returns a number compared with the enum ordinal, so the order of TaskStatus
		// constants must match the codes the store returns.
		if(storeWsClient.getTask(task.getUuid()).getStatus()==TaskStatus.FAILED.ordinal())
		{
			throw new Exception("Task failed: "+task.getUuid());
		}
		uploadResults(task.getUuid(), task.getSolutionUuid());
		return task;
	}

	/**
	 * Blocks the caller until the task leaves the solving states. It does not check which end
	 * state was reached.
	 */
	public TaskDTO solveAndWait(String wsTaskUuid, String woUuid) throws Exception
	{
		System.out.println("# start solveAndWait wsTaskUuid: "+wsTaskUuid);
		TaskDTO task = solveFETask(wsTaskUuid, woUuid);
		waitSolution(task.getUuid());
		System.out.println("# finish solveAndWait");

		return task;
	}

	/**
	 * Only creates the PREVIEW task, with an empty input and the given uuid as data. It neither
	 * waits nor returns the task.
	 */
	public void generatePreview(String wsTaskUuid, String uuid) throws Exception
	{
		storeWsClient.createTask(wsTaskUuid, TaskType.PREVIEW, "preview task for "+wsTaskUuid, "", uuid);
	}

	/**
	 * Blocks the caller with no upper bound on waiting time.
	 */
	public void waitSolution(String taskUuid) throws Exception
	{
		System.out.println("# start waitSolution taskUuid: "+taskUuid);
		try
		{
			// poll once a second until the task is solved or failed
			while(true)
			{
				System.out.println("# waiting: "+taskUuid);
				// The sleep comes before the first poll, so even an already solved task costs at
				// least one second.
				Thread.sleep(1000);

				TaskDTO taskDTO = storeWsClient.getTask(taskUuid);
				System.out.println("# waiting taskDTO.getStatus(): "+taskDTO.getStatus());
				if(taskDTO.getStatus()==TaskStatus.SOLVED.ordinal() ||
						taskDTO.getStatus()==TaskStatus.FAILED.ordinal())
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			storeWsClient.updateTaskStatus(taskUuid, TaskStatus.FAILED);
			System.out.println("# finish waitSolution");
			throw e;
		}
	}

	/**
	 * Only asks the store to create the task and returns it; nothing here waits for or copies
	 * anything.
	 */
	public TaskDTO solveWSTask(String wsUuid) throws Exception
	{
		System.out.println("# start solveWSTask wsUuid: "+wsUuid);
		TaskDTO task = storeWsClient.createWSTask(wsUuid);
		System.out.println("# solveWSTask task: "+task);
		System.out.println("# finish solveWSTask");
		return task;
	}

	/**
	 * Returns once the task is IN_QUEUE; solving happens elsewhere, and waitSolution polls for the
	 * result. The status moves to UPLOADING_MODEL before the copy and to IN_QUEUE only after the
	 * solver holds the model.
	 */
	public TaskDTO solveFETask(String wsTaskUuid, String woUuid) throws Exception
	{
		System.out.println("# start solve wsTaskUuid: "+wsTaskUuid);
		TaskDTO task = null;

		try
		{
			// The task supplies the solution uuid under which the solver stores the model and
			// later its results.
			task = storeWsClient.createTask(wsTaskUuid, TaskType.FE, "fe task for "+wsTaskUuid, "a:1", "");

			byte[] bytes = osgiWsClient.getFileAsBytes(woUuid, FileType.WSO_SER, "model.fe");

			storeWsClient.updateTaskStatus(task.getUuid(), TaskStatus.UPLOADING_MODEL);
			System.out.println("#  Upload model to solver repository task.getSolutionUuid(): "+task.getSolutionUuid());
			solverWsClient.uploadFile(task.getSolutionUuid(), FileType.SOLUTION_SER_MODEL, "model.fe", bytes);
			storeWsClient.updateTaskStatus(task.getUuid(), TaskStatus.IN_QUEUE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// If createTask itself threw, no task exists yet, so no status is updated.
			if(task!=null)
			{
				storeWsClient.updateTaskStatus(task.getUuid(), TaskStatus.FAILED);
			}
			throw e;
		}

		System.out.println("# finish solve");
		return task;
	}

	public TaskDTO createTask(String wsTaskUuid, TaskType taskType, String title, String input, String data) throws Exception
	{
		System.out.println("# start createTask wsTaskUuid: "+wsTaskUuid);
		TaskDTO task = null;

		try
		{
			task = storeWsClient.createTask(wsTaskUuid, taskType, title, input, data);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(task!=null)
			{
				storeWsClient.updateTaskStatus(task.getUuid(), TaskStatus.FAILED);
			}
			throw e;
		}

		System.out.println("# finish createTask");
		return task;
	}

	public List<TaskDTO> getTasksByStatusAndType(TaskStatus status, TaskType type) throws Exception
	{
		// Unwraps the DtoList envelope and returns just its data list.
		DtoList<TaskDTO> dtoList = storeWsClient.getTasksByStatusAndType(status, type);
		return dtoList.getData();
	}

	public TaskDTO getTasksByUuid(String uuid) throws Exception
	{
		return storeWsClient.getTask(uuid);
	}

	// task
	public void updateTaskStatus(String taskUuid, TaskStatus status) throws Exception
	{
		System.out.println("# start updateTaskStatus taskUuid: "+taskUuid+" status: "+status.toString());
		storeWsClient.updateTaskStatus(taskUuid, status);
		System.out.println("# finish updateTaskStatus");
	}

	public void updateTaskProgress(String taskUuid, float progress, String state) throws Exception
	{
		System.out.println("# start updateTaskProgress taskUuid: "+taskUuid+" progress: "+progress+" state: "+state);
		storeWsClient.updateTaskProgress(taskUuid, progress, state);
		System.out.println("# finish updateTaskProgress");
	}

	//solution
	public void updateSolutionStatus(String solutionUuid, String solutionStatus) throws Exception
	{
		System.out.println("# start updateSolutionStatus solutionUuid: "+solutionUuid+" solutionStatus: "+solutionStatus);
		storeWsClient.updateSolutionStatus(solutionUuid, solutionStatus);
		System.out.println("# finish updateSolutionStatus");
	}

	public void updateSolutionResult(String solutionUuid, String solutionResult) throws Exception
	{
		System.out.println("# start updateSolutionResult solutionUuid: "+solutionUuid+" solutionResult: "+solutionResult);
		storeWsClient.updateSolutionResult(solutionUuid, solutionResult);
		System.out.println("# finish updateSolutionResult");
	}

	/**
	 * Sets UPLOADING_RESULT, copies results only when the two storages differ, then sets
	 * COMPLETED. An exception from an osgi upload propagates and leaves the status at
	 * UPLOADING_RESULT.
	 */
	public void uploadResults(String taskUuid, String solutionUuid) throws Exception
	{
		System.out.println("# start uploadResults solutionUuid: "+solutionUuid+" taskUuid: "+taskUuid);
		storeWsClient.updateTaskStatus(taskUuid, TaskStatus.UPLOADING_RESULT);
		if(!isTheSameOsgiAndSolverStorage())
		{
			// copy step results from the solver to osgi until no more steps are returned
			for(int step=0; step<Integer.MAX_VALUE; step++)
			{
				String fileName = getFileNameForStep(step);

				byte[] bytes = null;

				try
				{
					bytes = solverWsClient.getFileAsBytes(solutionUuid, FileType.SOLUTION_SER_RESULT, fileName);
					if(bytes==null)
					{
						break;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					break;
				}

				osgiWsClient.uploadFile(solutionUuid, FileType.SOLUTION_SER_RESULT, fileName, bytes);
			}
		}
		storeWsClient.updateTaskStatus(taskUuid, TaskStatus.COMPLETED);
		System.out.println("# finish uploadResults");
	}

	/**
	 * Reads from osgi storage, so it finds results only after uploadResults copied them or when
	 * both storages are the same.
	 */
	public byte[] getFEResult(String solutionUuid, long step) throws Exception
	{
		System.out.println("# start getFEResult solutionUuid: "+solutionUuid+" step: "+step);
		byte[] result = osgiWsClient.getFileAsBytes(solutionUuid, FileType.SOLUTION_SER_RESULT, getFileNameForStep(step));
		System.out.println("# finish getFEResult");
		return result;
	}

	public String createWO(String title, String worksheetClassName, long folderId) throws Exception
	{
		System.out.println("# start createWO title: "+title+" worksheetClassName: "+worksheetClassName+" folderId: "+folderId);
		WorksheetObjDto woDto = osgiWsClient.createWO(title, folderId, worksheetClassName);
		System.out.println("# finish createWO");
		return woDto.uuid;
	}

	public void saveModel(String woUuid, byte[] model) throws Exception
	{
		System.out.println("# start saveModel woUuid: "+woUuid);
		osgiWsClient.uploadFile(woUuid, FileType.WSO_SER, "model.fe", model);
		System.out.println("# finish saveModel");
	}

	/**
	 * Uses the fixed name view.jsonp; the overload below lets the caller choose the name.
	 */
	public void saveModelView(String woUuid, byte[] view) throws Exception
	{
		System.out.println("# start saveModel woUuid: "+woUuid);
		osgiWsClient.uploadFile(woUuid, FileType.WSO_DISPLAY, "view.jsonp", view);
		System.out.println("# finish saveModel");
	}

	public void saveModelView(String woUuid, String fileName, byte[] view) throws Exception
	{
		System.out.println("# start saveModel woUuid: "+woUuid);
		osgiWsClient.uploadFile(woUuid, FileType.WSO_DISPLAY, fileName, view);
		System.out.println("# finish saveModel");
	}

	public void saveSolutionView(String solutionUuid, String fileName, byte[] view) throws Exception
	{
		System.out.println("# start saveSolutionView solutionUuid: "+solutionUuid);
		osgiWsClient.uploadFile(solutionUuid, FileType.SOLUTION_DISPLAY, fileName, view);
		System.out.println("# finish saveSolutionView");
	}

	public void saveTexture(String woUuid, String imageName, byte[] texture) throws Exception
	{
		System.out.println("# start saveTexture woUuid: "+woUuid);
		osgiWsClient.uploadFile(woUuid, FileType.WSO_TEXTURE, imageName, texture);
		System.out.println("# finish saveTexture");
	}
	
	/**
	 * Stores under SOLUTION_DISPLAY_RESULT, while uploadSolutionDisplayResult below uses
	 * SOLUTION_DISPLAY. Both go through the client built from the store host settings.
	 */
	public void uploadSolutionDisplayFEResult(String solutionUuid, String fileName, byte[] model) throws Exception
	{
		System.out.println("# start saveModel solutionUuid: "+solutionUuid);
		osgiStoreWsClient.uploadFile(solutionUuid, FileType.SOLUTION_DISPLAY_RESULT, fileName, model);
		System.out.println("# finish saveModel");
	}

	public void uploadSolutionDisplayResult(String solutionUuid, String fileName, byte[] model) throws Exception
	{
		System.out.println("# start saveModel solutionUuid: "+solutionUuid);
		osgiStoreWsClient.uploadFile(solutionUuid, FileType.SOLUTION_DISPLAY, fileName, model);
		System.out.println("# finish saveModel");
	}

	/**
	 * Reads the model copy that solveFETask placed on the solver under the solution uuid.
	 */
	public byte[] getGMModel(String solutionUuid) throws Exception
	{
		System.out.println("# start getGMModel solutionUuid: "+solutionUuid);
		byte[] result = solverWsClient.getFileAsBytes(solutionUuid, FileType.SOLUTION_SER_MODEL, "model.fe");
		System.out.println("# finish getGMModel");
		return result;
	}

	/**
	 * Reads the model from osgi storage under the worksheet object uuid, as written by saveModel.
	 */
	public byte[] getGMModelByWoUuid(String woUuid) throws Exception
	{
		System.out.println("# start getGMModelByWoUuid woUuid: "+woUuid);
		byte[] result = osgiWsClient.getFileAsBytes(woUuid, FileType.WSO_SER, "model.fe");
		System.out.println("# finish getGMModelByWoUuid");
		return result;
	}

	/**
	 * Writes to solver storage under the step's file name, where uploadResults looks for it when
	 * copying steps.
	 */
	public void saveFEResult(String solutionUuid, long step, byte[] bytes) throws Exception
	{
		System.out.println("# start saveFEResult solutionUuid: "+solutionUuid+" step: "+step);
		solverWsClient.uploadFile(solutionUuid, FileType.SOLUTION_SER_RESULT, getFileNameForStep(step), bytes);
		System.out.println("# finish saveFEResult");
	}

	/**
	 * The result depends on how StoreWsClient implements equals. When it is true, uploadResults
	 * skips the copy and getFEResult reads straight from the shared storage.
	 */
	public boolean isTheSameOsgiAndSolverStorage()
	{
		return (osgiWsClient.equals(solverWsClient));
	}

	/**
	 * Saving, copying and reading results all name their files this way, e.g. step 3 gives
	 * fe_3.fe.
	 */
	public String getFileNameForStep(long step)
	{
		return "fe_"+step+".fe";
	}
}
