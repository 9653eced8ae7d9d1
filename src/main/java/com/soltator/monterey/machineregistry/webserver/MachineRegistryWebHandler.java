/*
 * Serves the registry's HTTP API under /machineRegistry. GET and POST both go to doRequest, which
 * picks an operation by target path and wraps its outcome in a WebResult. That result is written
 * as JSON or as an empty text response. Request parameters are JSON values decoded with the shared
 * Gson instance. handleError maps any failure to 400 for malformed requests and 500 otherwise.
 * Allocation state lives in the MachineRegistryImpl passed in; the handler keeps none of its own.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.server.WebServerHandler;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;

public class MachineRegistryWebHandler implements WebServerHandler {

	private static final Logger LOG = Loggers.getLogger(MachineRegistryWebHandler.class);

	private MachineRegistryImpl machineRegistry;
	private final VanillaGsonSerializer gsonSerializer;
	private final Gson gson;

	public MachineRegistryWebHandler(MachineRegistryImpl machineRegistry) {
		this.machineRegistry = machineRegistry;
		this.gsonSerializer = new VanillaGsonSerializer();
		this.gson = gsonSerializer.getGson();
	}

	@Override
	public void stop() {
	}

	@Override
	public String getRequestPrefix() {
		// Every target matched in doRequest starts with this prefix.
		return "/machineRegistry";
	}

	@Override
	public void doGetRequest(String target, HttpServletRequest request, HttpServletResponse response) {
		this.doRequest(target, request, response);
	}

	@Override
	public void doPostRequest(String target, HttpServletRequest request, HttpServletResponse response) {
		this.doRequest(target, request, response);
	}

	public void doRequest(String target, HttpServletRequest request, HttpServletResponse response) {
		try {
			WebResult result;
			// describe, requestMachine and releaseMachine need an exact path, while ping matches
			// any target beginning with /machineRegistry/ping, such as /machineRegistry/ping/123.
			if (target.equals("/machineRegistry/describe")) {
				result = doDescribeAllocation(target, request);
			} else if (target.startsWith("/machineRegistry/ping")) {
				result = doPing(target, request);
			} else if (target.equals("/machineRegistry/requestMachine")) {
				result = doRequestMachine(target, request);
			} else if (target.equals("/machineRegistry/releaseMachine")) {
				result = doReleaseMachine(target, request);
			} else if (target.startsWith("/machineRegistry/ping")) {
				result = doPing(target, request);
			} else {
				throw new IllegalRequestException("Unrecognized target (" + target + ")");
			}

			// A null result is marked NULL and gets no JSON body; a Boolean false still counts as
			// a value and is written as false.
			if (result.serialisationType == WebResult.SerialisationType.JSON) {
				if (LOG.isLoggable(Level.FINER))
					LOG.finer("Web response: target=" + target + "; json=" + (result.type != null ? gson.toJson(result.val, result.type) : gson.toJson(result.val)));
				writeResponseAsJson(response, result.val, result.type);
			} else {
				if (LOG.isLoggable(Level.FINER))
					LOG.finer("Web response: target=" + target + "; success with no result");
				response.setIntHeader("Successful with no output.", HttpServletResponse.SC_OK);
				response.setContentType("text/plain");
			}

			// Marking the request handled casts it to Jetty's Request; any other request type
			// throws ClassCastException, which handleError turns into a 500.
			response.flushBuffer();
			((Request) request).setHandled(true);
		} catch (Exception e) {
			handleError(request, response, e);
		}
	}

	private WebResult doDescribeAllocation(String target, HttpServletRequest request) {
		MachineRegistryDump result = machineRegistry.describeAllocation();
		return new WebResult(result);
	}

	private WebResult doPing(String target, HttpServletRequest request) {
		return new WebResult("ok at " + new Date());
	}

	private WebResult doReleaseMachine(String target, HttpServletRequest request) throws IllegalRequestException {
		// Release changes state, so only POST is accepted; GET gets a 400.
		if (!"POST".equals(request.getMethod())) throw new IllegalRequestException("Method must be POST (but was " + request.getMethod() + ") for " + target);

		String machineStr = request.getParameter("machine");
		String usernameStr = request.getParameter("username");
		if (machineStr == null) throw new IllegalRequestException("Must specify machine for " + target);

		// Parameters are JSON literals, so a username is sent with quotes, e.g. username="ops",
		// and the machine as a JSON object in MontereyMachine's Gson form.
		MontereyMachine machine = gson.fromJson(machineStr, MontereyMachine.class);
		String username = gson.fromJson(usernameStr, String.class);

		// Returns true when released and false when the machine was known but not allocated; an
		// unknown machine throws IllegalArgumentException, which becomes a 500.
		boolean result = machineRegistry.releaseMachine(username, machine);
		return new WebResult(result);
	}

	private WebResult doRequestMachine(String target, HttpServletRequest request) throws InsufficientResourceException, IllegalRequestException {
		if (!"POST".equals(request.getMethod())) throw new IllegalRequestException("Method must be POST (but was " + request.getMethod() + ") for " + target);

		String usernameStr = request.getParameter("username");
		String username = gson.fromJson(usernameStr, String.class);

		String publicStr = request.getParameter("public");
		// The optional public parameter is a JSON boolean, e.g. public=true; when it is absent,
		// any machine is requested.
		boolean requiresPublic = (publicStr != null ? gson.fromJson(publicStr, Boolean.class) : false);

		MontereyMachine result;

		if (requiresPublic) {
			// An empty free pool throws InsufficientResourceException, which is not one of
			// handleError's 400 cases and so returns 500.
			result = machineRegistry.requestPublicMachine(username);
		} else {
			result = machineRegistry.requestAnyMachine(username);
		}

		return new WebResult(result);
	}

	/**
	 * Pairs a value with the Gson type to serialise it as, and with whether a body is written at
	 * all.
	 */
	private static class WebResult {
		final Object val;
		final Type type;
		final SerialisationType serialisationType;

		enum SerialisationType {
			JSON, STREAM, NULL
		};

		private WebResult(Object val, Type type) {
			this.val = val;
			this.type = type;
			this.serialisationType = SerialisationType.JSON;
		}

		/**
		 * The runtime class becomes the Gson type, so a MachineRegistryDump is written field by
		 * field; null gives NULL and no body.
		 */
		private WebResult(Object val) {
			this.val = val;
			this.type = (val != null ? val.getClass() : null);
			this.serialisationType = (val != null ? SerialisationType.JSON : SerialisationType.NULL);
		}
	}

	private void writeErrorResponse(HttpServletRequest request, HttpServletResponse response, int code, String msg) {
		try {
			// An IOException while sending the error is logged rather than thrown.
			response.sendError(code, msg);
		} catch (IOException e) {
			LOG.log(Level.INFO, "Problem writing error response " +
					request.getRemoteUser() + "@" + request.getRemoteHost() + ":" + request.getRemotePort(), e);
		}
	}

	private void handleError(HttpServletRequest request, HttpServletResponse response, Exception eraw) {
		// The unwrapped throwable chooses the status: request, JSON-parse and number-format errors
		// give 400 with their message, anything else 500 with its toString.
		Throwable e = ExceptionUtils.unwrapThrowable(eraw);
		// The request's path info is logged, not the target string doRequest routed on.
		String target = request.getPathInfo();
		String method = request.getMethod();

		if (e instanceof IllegalRequestException) {
			LOG.log(Level.INFO, "Illegal " + method + " request " + target, e);
			writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} else if (e instanceof JsonParseException) {
			LOG.log(Level.INFO, "Illegal " + method + " request " + target, e);
			writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, "Invalid parameter: " + e.getMessage());
		} else if (e instanceof NumberFormatException) {
			LOG.log(Level.INFO, "Illegal " + method + " request " + target, e);
			writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} else {
			LOG.log(Level.WARNING, "Problem handling " + method + " request " + target, e);
			writeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		}
	}

	private static class IllegalRequestException extends Exception {
		private static final long serialVersionUID = 8473470810529201464L;

		public IllegalRequestException(String msg) {
			super(msg);
		}

		public IllegalRequestException(String msg, Throwable cause) {
			super(msg, cause);
		}

	}

	private void writeResponseAsJson(HttpServletResponse response, Object val, Type type) throws IOException {
		// A null type falls back to the value's runtime class, as WebResult already does for
		// single-argument results.
		if (type == null && val != null) {
			type = val.getClass();
		}
		String json = gson.toJson(val, type);
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.append(json);
		writer.close();
		response.setIntHeader("Everything was beautiful. Nothing hurt.", HttpServletResponse.SC_OK);
	}
}
