/*
 * Wraps a remote store web service in blocking Java calls. The constructor builds the base URL
 * from scheme, host and port, then logs in at once and keeps the XSRF-TOKEN cookie value from the
 * login answer. Each public operation fills a URL template or builds a multipart body and hands
 * the request builder to executeRequestNing. That method adds the token as the X-XSRF-TOKEN
 * header, waits for the answer and turns failing answers into exceptions. JSON bodies are mapped
 * to DTOs through JsonUtil, and every instance shares one static HTTP client.
 */
package com.prireza.store.ws.client;

import com.prireza.store.ws.client.exceptions.UnauthorizedException;
import com.prireza.store.ws.client.jackson.model.DtoList;
import com.prireza.store.ws.client.jackson.model.FileType;
import com.prireza.store.ws.client.jackson.model.PadDataVO;
import com.prireza.store.ws.client.jackson.model.TaskDTO;
import com.prireza.store.ws.client.jackson.model.TaskDtoList;
import com.prireza.store.ws.client.jackson.model.TaskStatus;
import com.prireza.store.ws.client.jackson.model.TaskType;
import com.prireza.store.ws.client.jackson.model.WorksheetObjDto;
import com.prireza.store.ws.client.util.FileUtil;
import com.prireza.store.ws.client.util.HtmlUtil;
import com.prireza.store.ws.client.util.JsonUtil;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ByteArrayPart;
import com.ning.http.client.Response;
import com.ning.http.client.cookie.Cookie;
import com.ning.http.multipart.StringPart;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.Future;

/**
 * Instances are compared by email, host name, password and port only. The scheme, userId and
 * current token take no part in equality.
 */
public class StoreWsClient {

	/**
	 * Multipart field names sent to the server. PARAM_DATA and REQ_PARAM_DATA carry the same text,
	 * so either produces the same field.
	 */
	private static final String PARAM_SOURCE_FILE_NAME = "sourceFileName";

	private static final String PARAM_MIME_TYPE = "mimeType";

	private static final String PARAM_FILE = "file";

	private static final String PARAM_TYPE = "type";

	private static final String PARAM_INPUT = "input";

	private static final String PARAM_DATA = "data";

	private static final String PARAM_UUID = "uuid";

	private static final String PARAM_TITLE = "title";

	private static final String REQ_PARAM_WS_OBJ_ID = "wsObjId";

	private static final String REQ_PARAM_PAD_UUID = "padUuid";

	private static final String REQ_PARAM_DATA = "data";

	private static final String PARAM_FOLDER_ID = "folderId";

	private static final String PARAM_WORKSHEET_CLASS_NAME = "worksheetClassName";

	private static final String PARAM_STATUS = "status";

	private static final String PARAM_WS_TASK_UUID = "wsTaskUuid";

	private static final String PARAM_PROGRESS = "progress";

	private static final String PARAM_STATE = "state";

	private static final String PARAM_SOLUTION_STATUS = "solutionStatus";

	private static final String PARAM_SOLUTION_RESULT = "solutionResult";

	private static final String PARAM_SOLUTION_UUID = "solutionUuid";

	private static final String JSONP_FUNC = "osgi_client";

	public static final String URL_JSONWS = "/api/jsonws";

	/**
	 * Placeholders of the form [$NAME$] are substituted with String.replace. A placeholder that is
	 * not replaced stays literally in the URL.
	 */
	private static final String _TASK_ID = "[$TASK_ID$]";

	private static final String _UUID = "[$UUID$]";

	private static final String _RESULT = "[$RESULT$]";

	private static final String _TYPE = "[$TYPE$]";

	private static final String _STEP = "[$STEP$]";

	private static final String _FILE_NAME = "[$FILE_NAME$]";

	/**
	 * Status and type are filled in as enum ordinals, so reordering the TaskStatus or TaskType
	 * constants changes the numbers the server receives.
	 */
	private static final String _URL_GET_TASKS_BY_STATUS_AND_TYPE = "/ws/mp/getTasksByStatusAndType?status=[$STATUS$]&type=[$TYPE$]";

	private static final String _URL_UPLOAD_FILE = "/files/upload";

	private static final String _URL_UPLOAD_NEW_MODEL = "/api/jsonws/model/upload";

	private static final String _URL_GET_FILE = "/files/get/type/[$TYPE$]/uuid/[$UUID$]/fileName/[$FILE_NAME$]";

	private static final String _URL_CREATE_TASK = "/api/jsonws/createTask";

	private static final String _URL_CREATE_WS_TASK = "/api/jsonws/createWSTask";

	private static final String _URL_UPDATE_TASK_STATUS = "/api/jsonws/updateTaskStatus";

	private static final String _URL_UPDATE_TASK_PROGRESS = "/api/jsonws/updateTaskProgress";

	private static final String _URL_UPDATE_SOLUTION_STATUS = "/api/jsonws/updateSolutionStatus";

	private static final String _URL_UPDATE_SOLUTION_RESULT = "/api/jsonws/updateSolutionResult";

	private static final String _URL_GET_TASK_BY_UUID = "/api/jsonws/getTask/uuid/[$UUID$]";

	private static final String _URL_CREATE_WO = "/api/jsonws/createWO";

	private static final String _URL_CREATE_PAD_DATA = "/api/jsonws/createPadData";

	private static final String _URL_START_CALC = "/api/jsonws/startCalculation";

	private static final String _URL_LOGIN = "/login";

	private static final String _GROUP_ID = "[$GROUP_ID$]";
	private static final String _COMPANY_ID = "[$COMPANY_ID$]";
	private static final String _EMAIL_ADDRESS = "[$EMAIL_ADDRESS$]";
	private static final String _ITASK_ID = "[$ITASK_ID$]";
	private static final String _PROGRESS = "[$PROGRESS$]";
	private static final String _STATE = "[$STATE$]";
	private static final String _STATUS = "[$STATUS$]";
	private static final String _USER_ID = "[$USER_ID$]";
	private static final String _ORG_ID = "[$ORG_ID$]";
	private static final String _MODEL_NAME = "[$MODEL_NAME$]";
	private static final String _MODEL_FULL_PATH = "[$MODEL_FULL_PATH$]";
	private static final String _VERSION = "[$VERSION$]";
	private static final String _PRIORITY = "[$PRIORITY$]";
	private static final String _START = "[$START$]";
	private static final String _END = "[$END$]";

	private boolean isSsl;

	private String hostName;

	private String port;

	private String password;

	private String email;

	/**
	 * Returned by getUserId and replaced by setUserId. The constructor overwrites this empty
	 * default with whatever it is given, null included.
	 */
	private String userId = "";

	private String domainUrl;

	/**
	 * Set by login from the XSRF-TOKEN cookie and attached to every later request. It stays null
	 * until a login answer carries that cookie.
	 */
	private String xsrfToken;

	/**
	 * One HTTP client for all requests of all StoreWsClients, so that its threads are reused
	 * instead of being started again for each call; each request still has its own connection,
	 * which is closed after the answer.
	 */
	private static final AsyncHttpClient asyncHttpClient = new AsyncHttpClient(new AsyncHttpClientConfig.Builder().setAllowPoolingConnection(false).build());
	
	/**
	 * Charset.toString yields the canonical name "UTF-8", which is passed as the charset name of
	 * each multipart part.
	 */
	private static String UTF_8 = Charset.forName("UTF-8").toString();

	private static String MIME_TYPE_OCTET_STREAM = "application/octet-stream";

	/**
	 * The server hands the token out in a cookie named XSRF-TOKEN and expects it back in a header
	 * named X-XSRF-TOKEN.
	 */
	private static String REQ_HEADER_XSRF_TOKEN = "XSRF-TOKEN";
	private static String REQ_HEADER_X_XSRF_TOKEN = "X-XSRF-TOKEN";

	public StoreWsClient(boolean isSsl, String hostName, String port, String password, String email, String userId) throws Exception {
		checkEmpty(email, password);
		this.isSsl = isSsl;
		this.hostName = hostName;
		this.port = port;
		this.password = password;
		this.email = email;
		this.userId = userId;
		this.domainUrl = (isSsl ? "https" : "http") + "://" + hostName + ":" + port;
		login();
	}

	/**
	 * Throws on the first argument that is null or only whitespace. A call with no arguments
	 * passes.
	 */
	public void checkEmpty(String... strs) {
		for (String string : strs) {
			if (string == null || string.trim().equals("")) {
				throw new IllegalArgumentException("Inccorect input params");
			}
		}
	}

	public String getCurrentUrl() {
		return this.domainUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Posts the login and password as multipart string fields. If the answer has several
	 * XSRF-TOKEN cookies, the last one wins. Calling this again refreshes the token, for example
	 * after an UnauthorizedException. A 303 answer is returned rather than thrown, so a
	 * redirecting login still reaches the cookie loop.
	 */
	public void login() throws Exception {
		Response result = executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_LOGIN).addBodyPart(new StringPart("login", email)).addBodyPart(new StringPart("password", password)));
		for (Cookie cookie : result.getCookies()) {
			if (REQ_HEADER_XSRF_TOKEN.equals(cookie.getName())) {
				xsrfToken = cookie.getValue();
			}
		}
	}
	
	/**
	 * With status ordinal 2 and type ordinal 0, the URL becomes
	 * "/ws/mp/getTasksByStatusAndType?status=2&type=0". The body is parsed as a TaskDtoList, and
	 * the names of any cookies in the answer are printed to standard error first.
	 */
	public DtoList<TaskDTO> getTasksByStatusAndType(TaskStatus status, TaskType type) throws Exception {
		String url = _URL_GET_TASKS_BY_STATUS_AND_TYPE;
		url = url.replace(_STATUS, Integer.toString(status.ordinal()));
		url = url.replace(_TYPE, Integer.toString(type.ordinal()));
		Response result = executeRequestNing(asyncHttpClient.prepareGet(domainUrl + url));
		for (Cookie cookie : result.getCookies()) {
			System.err.println(cookie.getName());
		}
		return JsonUtil.jsonToObj(result.getResponseBody(), TaskDtoList.class);
	}

	/**
	 * Reads the whole file into memory through FileUtil.read, then sends it through the byte-array
	 * overload.
	 */
	public String uploadFile(String uuid, FileType type, String title, File file) throws Exception {

		return uploadFile(uuid, type, title, FileUtil.read(file));
	}

	/**
	 * The title is used twice in escaped form, for sourceFileName and title. It is used unescaped
	 * as the file name of the binary part. The server's answer is returned as plain text, not
	 * parsed.
	 */
	public String uploadFile(String uuid, FileType type, String title, byte[] bytes) throws Exception {
		Response result = executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_UPLOAD_FILE)
				.addBodyPart(new StringPart(PARAM_UUID, uuid, UTF_8))
				.addBodyPart(new StringPart(PARAM_TYPE, type.toString(), UTF_8))
				.addBodyPart(new StringPart(PARAM_SOURCE_FILE_NAME, HtmlUtil.escapeURL(title), UTF_8))
				.addBodyPart(new StringPart(PARAM_MIME_TYPE, MIME_TYPE_OCTET_STREAM, UTF_8))
				.addBodyPart(new StringPart(PARAM_TITLE, HtmlUtil.escapeURL(title), UTF_8))
				.addBodyPart(new ByteArrayPart(PARAM_FILE, title, bytes, MIME_TYPE_OCTET_STREAM, UTF_8)));
		return result.getResponseBody();
	}

	/**
	 * Same multipart layout as uploadFile, but without uuid and type fields and posted to the
	 * model upload endpoint.
	 */
	public String uploadNewModel(String fileName, byte[] bytes) throws Exception {
		Response result = executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_UPLOAD_NEW_MODEL)
				.addBodyPart(new StringPart(PARAM_SOURCE_FILE_NAME, HtmlUtil.escapeURL(fileName), UTF_8))
				.addBodyPart(new StringPart(PARAM_MIME_TYPE, MIME_TYPE_OCTET_STREAM, UTF_8))
				.addBodyPart(new StringPart(PARAM_TITLE, HtmlUtil.escapeURL(fileName), UTF_8))
				.addBodyPart(new ByteArrayPart(PARAM_FILE, fileName, bytes, MIME_TYPE_OCTET_STREAM, UTF_8)));
		return result.getResponseBody();
	}

	/**
	 * A null wsTaskUuid is sent as an empty string. The task type goes by its enum name here, not
	 * by its ordinal as in the status-based calls. Title, input and data are passed through
	 * unchanged.
	 */
	public TaskDTO createTask(String wsTaskUuid, TaskType taskType, String title, String input, String data) throws Exception {
		Response result = executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_CREATE_TASK)
				.addBodyPart(new StringPart(PARAM_WS_TASK_UUID, wsTaskUuid == null ? ""
						: wsTaskUuid, UTF_8))
				.addBodyPart(new StringPart(PARAM_TYPE, taskType.name(), UTF_8))
				.addBodyPart(new StringPart(PARAM_TITLE, title, UTF_8))
				.addBodyPart(new StringPart(PARAM_INPUT, input, UTF_8))
				.addBodyPart(new StringPart(PARAM_DATA, data, UTF_8)));
		return JsonUtil.jsonToObj(result.getResponseBody(), TaskDTO.class);
	}

	/**
	 * Posts only the uuid and maps the JSON answer to a TaskDTO.
	 */
	public TaskDTO createWSTask(String wsUuid) throws Exception {
		Response result = executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_CREATE_WS_TASK).addBodyPart(new StringPart(PARAM_UUID, wsUuid, UTF_8)));
		return JsonUtil.jsonToObj(result.getResponseBody(), TaskDTO.class);
	}

	/**
	 * The object id travels as its decimal string, for example 42 becomes "42".
	 */
	public PadDataVO createPadData(long wsObjId, String padUuid, String data) throws Exception {
		Response result = executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_CREATE_PAD_DATA)
				.addBodyPart(new StringPart(REQ_PARAM_WS_OBJ_ID, Long.toString(wsObjId), UTF_8))
				.addBodyPart(new StringPart(REQ_PARAM_PAD_UUID, padUuid, UTF_8))
				.addBodyPart(new StringPart(REQ_PARAM_DATA, data, UTF_8)));
		return JsonUtil.jsonToObj(result.getResponseBody(), PadDataVO.class);
	}

	/**
	 * Sent with PUT, unlike the other create calls, which use POST.
	 */
	public WorksheetObjDto createWO(String title, long folderId, String worksheetClassName) throws Exception {
		Response result = executeRequestNing(asyncHttpClient.preparePut(domainUrl + _URL_CREATE_WO)
				.addBodyPart(new StringPart(PARAM_TITLE, title, UTF_8))
				.addBodyPart(new StringPart(PARAM_FOLDER_ID, Long.toString(folderId), UTF_8))
				.addBodyPart(new StringPart(PARAM_WORKSHEET_CLASS_NAME, worksheetClassName, UTF_8)));
		return JsonUtil.jsonToObj(result.getResponseBody(), WorksheetObjDto.class);
	}

	/**
	 * The server answers with the task that runs the calculation, mapped to a TaskDTO.
	 */
	public TaskDTO startCalculation(long wsObjId) throws Exception {
		Response result = executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_START_CALC)
				.addBodyPart(new StringPart(REQ_PARAM_WS_OBJ_ID, Long.toString(wsObjId), UTF_8)));
		return JsonUtil.jsonToObj(result.getResponseBody(), TaskDTO.class);
	}

	/**
	 * The status is sent as its ordinal, like the query in getTasksByStatusAndType.
	 */
	public void updateTaskStatus(String wsTaskUuid, TaskStatus status) throws Exception {
		executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_UPDATE_TASK_STATUS)
				.addBodyPart(new StringPart(PARAM_WS_TASK_UUID, wsTaskUuid, UTF_8))
				.addBodyPart(new StringPart(PARAM_STATUS, Integer.toString(status.ordinal()), UTF_8)));
	}

	/**
	 * Progress is formatted with Double.toString, so 0.5 is sent as "0.5" but 0.0001 as "1.0E-4".
	 */
	public void updateTaskProgress(String wsTaskUuid, double progress, String state) throws Exception {
		executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_UPDATE_TASK_PROGRESS)
				.addBodyPart(new StringPart(PARAM_WS_TASK_UUID, wsTaskUuid, UTF_8))
				.addBodyPart(new StringPart(PARAM_PROGRESS, Double.toString(progress), UTF_8))
				.addBodyPart(new StringPart(PARAM_STATE, state, UTF_8)));
	}

	/**
	 * No body is read from the answer; failure shows up only as an exception from
	 * executeRequestNing.
	 */
	public void updateSolutionStatus(String solutionUuid, String solutionStatus) throws Exception {
		executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_UPDATE_SOLUTION_STATUS)
				.addBodyPart(new StringPart(PARAM_SOLUTION_UUID, solutionUuid, UTF_8))
				.addBodyPart(new StringPart(PARAM_SOLUTION_STATUS, solutionStatus, UTF_8)));
	}

	/**
	 * Like updateSolutionStatus, this reports failure only through the exception from
	 * executeRequestNing.
	 */
	public void updateSolutionResult(String solutionUuid, String solutionResult) throws Exception {
		executeRequestNing(asyncHttpClient.preparePost(domainUrl + _URL_UPDATE_SOLUTION_RESULT)
				.addBodyPart(new StringPart(PARAM_SOLUTION_UUID, solutionUuid, UTF_8))
				.addBodyPart(new StringPart(PARAM_SOLUTION_RESULT, solutionResult, UTF_8)));
	}

	/**
	 * The type and uuid are substituted without URL encoding; the file name is percent-encoded as
	 * one path segment.
	 */
	public byte[] getFileAsBytes(String uuid, FileType type, String fileName) throws Exception {
		String url = _URL_GET_FILE;
		url = url.replace(_TYPE, type.toString());
		// String.valueOf turns a null uuid into the text "null" instead of throwing.
		url = url.replace(_UUID, String.valueOf(uuid));
		// Each '+' in the escaped name becomes %20, because '+' stands for a space only in query
		// strings, not in a path segment.
		url = url.replace(_FILE_NAME, HtmlUtil.escapeURL(fileName).replace("+", "%20"));
		Response result = executeRequestNing(asyncHttpClient.prepareGet(domainUrl + url));
		// The raw body is returned as bytes, and a 303 answer also reaches this line with whatever
		// body it has.
		return result.getResponseBodyAsBytes();
	}

	public TaskDTO getTask(String uuid) throws Exception {
		String url = _URL_GET_TASK_BY_UUID;
		// Unlike getFileAsBytes, a null uuid here makes String.replace throw a
		// NullPointerException.
		url = url.replace(_UUID, uuid);
		// timestamp parameter keeps the response from being cached
		url = url + "?t=" + System.currentTimeMillis();
		Response result = executeRequestNing(asyncHttpClient.prepareGet(domainUrl + url));
		return JsonUtil.jsonToObj(result.getResponseBody(), TaskDTO.class);
	}

	/**
	 * Public so callers can pass their own builders and still get the token header. It blocks on
	 * Future.get with no timeout of its own. A 403 becomes UnauthorizedException so callers can
	 * log in again, and a 303 is returned untouched without the error-field check. Any other
	 * non-200 code, for example 500, throws an Exception whose message includes the code, status
	 * text and body.
	 */
	public Response executeRequestNing(AsyncHttpClient.BoundRequestBuilder requestBuilder) throws Exception {
		requestBuilder.addHeader(REQ_HEADER_X_XSRF_TOKEN, xsrfToken);
		Future<Response> f = requestBuilder.execute();
		Response response = f.get();
		if (response.getStatusCode() == 403) {
			throw new UnauthorizedException();
		} else if (response.getStatusCode() == 303) {
			return response;
		} else if (response.getStatusCode() != 200) {
			throw new Exception("Error: status code [" + response.getStatusCode() + "] status Text [" + response.getStatusText() + "] response body: [" + response.getResponseBody() + "]");
		} else {
			// A 200 body that is a JSON object with an "error" field is treated as a failure.
			if (JsonUtil.hasField(response.getResponseBody(), "error")) {
				throw new Exception("Error: status code [" + response.getStatusCode() + "] status Text [" + response.getStatusText() + "] response body: [" + response.getResponseBody() + "]");
			}
		}
		return response;
	}

	/**
	 * Hashes the same four fields that equals compares, starting from 1 and multiplying by 31
	 * before each field, with 0 for a null field. This keeps equal clients at equal hash codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((port == null) ? 0 : port.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StoreWsClient other = (StoreWsClient) obj;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		if (hostName == null) {
			if (other.hostName != null)
				return false;
		} else if (!hostName.equals(other.hostName))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (port == null) {
			if (other.port != null)
				return false;
		} else if (!port.equals(other.port))
			return false;
		return true;
	}

}
