/*
 * Runs one GET request against a Bugzilla server's configuration endpoint and exposes the response
 * body as the "Execution Output" parameter. execute builds the input list with getInput and passes
 * it, with a URL template, to RestClientManager.restCall. It then copies the response into
 * executionoutput1 through populateOutputParameters and builds a success result in
 * getActionResult. getInput and getOutput each build their list once and cache it in an instance
 * field, so each list holds the field values present at its first call. A REST call that throws
 * ends execute early with a failed result; the other path returns a successful one.
 */
package com.mycompany.bugzilla;

import com.ca.nolio.rdk.dto.Authentication;
import com.ca.nolio.rdk.dto.FilterType;
import com.ca.nolio.rdk.dto.HttpMethod;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OutputParam;
import com.ca.nolio.rdk.dto.VarType;
import com.ca.nolio.rdk.dto.exception.ActionException;
import com.ca.nolio.rdk.model.RestClientManager;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;
import com.nolio.platform.shared.api.ActionDescriptor;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ActionDescriptor(name = "Bugzilla - Configuration", description = "Lists Bugzilla configuration information.", category = "Bugzilla.")
public class BugzillaConfiguration extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(BugzillaConfiguration.class);
	private static final String SCAPE_CHAR = "\\";
	private static final String CHAR_SET = "UTF-8";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ENCODING = "Accept-Encoding";
	/**
	 * Static and not final; only createOutputLocationFile reads it, as the file name written
	 * inside the given directory.
	 */
	private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";
	/**
	 * Built by getInput on its first call and reused afterwards; null means it has not been built
	 * yet.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Built by getOutput on its first call and reused afterwards, like inputParameters.
	 */
	private List<OutputParam> outputParameters = null;
	@ParameterDescriptor(name = "user", description = "user Description", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String user1;
	@ParameterDescriptor(name = "password", description = "password Description", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
	private String password2;
	/**
	 * The initializers for protocol, host and port repeat their descriptors' defaultValueAsString
	 * values, so the object holds them before any setter runs.
	 */
	@ParameterDescriptor(name = "Protocol", description = "Connection protocol to the Bugzilla server.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "http")
	private String protocol3 = "http";
	@ParameterDescriptor(name = "Host", description = "The host to connect to Bugzilla on.", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "localhost")
	private String host4 = "localhost";
	@ParameterDescriptor(name = "Port", description = "The numeric port on which Bugzilla is running.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "3000")
	private Integer port5 = 3000;
	@ParameterDescriptor(name = "Source Path", description = "Accurate source path after host and port", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
	private String sourcepath6;

	/**
	 * Not part of getInput's list; execute passes it to restCall as a separate argument.
	 */
	@ParameterDescriptor(name = "authType", description = "Authenthication type.", out = false, in = true, nullable = true, defaultValueAsString = "Authentication.BASIC", order = 70)
	private Authentication authType = Authentication.BASIC;

	/**
	 * Written by populateOutputParameters or its setter; it stays null when the response is blank
	 * and the setter was never called.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
	private String executionoutput1;

	public BugzillaConfiguration() {
	}

	public String getuser1() {
		return this.user1;
	}

	public void setuser1(String user1) {
		this.user1 = user1;
	}

	public String getpassword2() {
		return this.password2;
	}

	public void setpassword2(String password2) {
		this.password2 = password2;
	}

	public String getprotocol3() {
		return this.protocol3;
	}

	public void setprotocol3(String protocol3) {
		this.protocol3 = protocol3;
	}

	public String gethost4() {
		return this.host4;
	}

	public void sethost4(String host4) {
		this.host4 = host4;
	}

	public Integer getport5() {
		return this.port5;
	}

	public void setport5(Integer port5) {
		this.port5 = port5;
	}

	public String getsourcepath6() {
		return this.sourcepath6;
	}

	public void setsourcepath6(String sourcepath6) {
		this.sourcepath6 = sourcepath6;
	}

	public String getexecutionoutput1() {
		return this.executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	@Override
	public ActionResult execute() {
		// Overwritten whenever restCall returns; if restCall throws, the catch returns before this
		// value is read.
		String response = "NO RESPONSE";
		try {
			log.debug("A call was received to execute a Restful Action: Bugzilla - Configuration");

			RestClientManager restClient = new RestClientManager();

			// The ${...} placeholders use the display names set in getInput (Protocol, Host, Port,
			// Source Path), not the variable names, so renaming either side breaks the match.
			// getInput first runs here, so the cached input list takes the field values as they
			// are at this moment.
			response = restClient.restCall(HttpMethod.GET, this.authType, getInput(),
					"${Protocol}://${Host}:${Port}/${Source Path}/configuration", 30, "", "", "",
					getRequestParameters(), getHeaders());

			log.debug("REST call response: " + response);
		} catch (Exception e) {
			// The exception message is appended directly after the trailing "for Action Pack: "
			// text to form the failed result's message.
			String errorMessage = "There was an error trying to execute a REST Call Action: 'Bugzilla - Configuration' for Action Pack: ";

			log.error(errorMessage, e);

			return new ActionResult(false, errorMessage + e.getMessage());
		}

		// Must run before getActionResult: getOutput is first called there and copies
		// executionoutput1 into the output parameter's filter value only once.
		populateOutputParameters(response);

		return getActionResult();
	}

	private void populateOutputParameters(String output) {
		// isBlank is true for null, "" and whitespace-only text; in those cases executionoutput1
		// keeps its earlier value.
		if (StringUtils.isBlank(output)) {
			log.debug("Output is empty");
			return;
		}
		try {
			// regexp filter
			java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("[\\s\\S]*");
			java.util.regex.Matcher matcher = pattern.matcher(output);
			String regExMatch = null;
			if (matcher.find())
				regExMatch = matcher.group();
			// String.valueOf would turn a null match into the text "null", but the pattern always
			// matches here, so the stored text is the response itself.
			this.executionoutput1 = String.valueOf(regExMatch);
		} catch (java.util.regex.PatternSyntaxException e) {
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
		} catch (Exception e) {
			log.error("Caught exception during populating output parameter: Execution Output", e);
		}
	}

	/**
	 * Input placeholders are replaced before output placeholders. When either replacement
	 * throws, the success message is left as written.
	 */
	private ActionResult getActionResult() {
		ActionResult result = null;
		try {
			// Both branches build a result with success true; a failed result comes only from the
			// catch block in execute.
			result = new ActionResult(true,
					ReplacementsHelper.replaceOutputParameters(
							ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()),
							getOutput()));
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
			result = new ActionResult(true, "Execution succeeded.");
		}
		return result;
	}

	/**
	 * Creates outputLocation as a directory tree when it does not exist, then writes output to
	 * WEBSERVICE_OUTPUT inside it, replacing any existing file. A SecurityException or IOException
	 * is rethrown wrapped in an ActionException.
	 */
	private void createOutputLocationFile(String outputLocation, String output) throws ActionException {
		File file = new File(outputLocation);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (SecurityException e) {
				log.error("Caught security exception while creating output location: " + outputLocation);
				throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
			}
		}
		String outputFile = outputLocation + File.separator + WEBSERVICE_OUTPUT;
		try {
			FileWriter writer = new FileWriter(outputFile);
			writer.write(output);
			writer.flush();
			writer.close();
		} catch (IOException ie) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + ie.getMessage(), ie);
		}
	}

	private List<InputParam> getInput() {
		InputParam parameter = null;
		// The list is filled only on the first call, so values set through the setters afterwards
		// never reach it.
		if (this.inputParameters == null) {
			this.inputParameters = new ArrayList<InputParam>();

			// Parameter: user
			parameter = new InputParam();
			parameter.setName("user");
			parameter.setVariableName("user");
			parameter.setType(VarType.String);
			parameter.setValue(getuser1());
			this.inputParameters.add(parameter);

			// Parameter: password
			parameter = new InputParam();
			parameter.setName("password");
			parameter.setVariableName("password");
			parameter.setType(VarType.String);
			parameter.setValue(getpassword2());
			this.inputParameters.add(parameter);

			// Parameter: Protocol
			parameter = new InputParam();
			parameter.setName("Protocol");
			parameter.setVariableName("protocol");
			parameter.setType(VarType.String);
			parameter.setValue(getprotocol3());
			this.inputParameters.add(parameter);

			// Parameter: Host
			parameter = new InputParam();
			parameter.setName("Host");
			parameter.setVariableName("host");
			parameter.setType(VarType.String);
			parameter.setValue(gethost4());
			this.inputParameters.add(parameter);

			// Parameter: Port
			parameter = new InputParam();
			parameter.setName("Port");
			parameter.setVariableName("port");
			parameter.setType(VarType.Integer);
			// A null port leaves the value unset rather than becoming the text "null"; the default
			// 3000 becomes "3000".
			if (getport5() != null)
				parameter.setValue(String.valueOf(getport5()));
			this.inputParameters.add(parameter);

			// Parameter: Source Path
			parameter = new InputParam();
			parameter.setName("Source Path");
			parameter.setVariableName("sourcepath");
			parameter.setType(VarType.String);
			parameter.setValue(getsourcepath6());
			this.inputParameters.add(parameter);

		}
		return this.inputParameters;
	}

	private List<OutputParam> getOutput() {
		if (this.outputParameters == null) {
			this.outputParameters = new ArrayList<OutputParam>();
			OutputParam parameter = null;

			parameter = new OutputParam();
			parameter.setName("Execution Output");
			parameter.setVariableName("executionoutput");
			parameter.setType(VarType.String);
			parameter.setFilterType(FilterType.REGEX);
			// Copies executionoutput1 once. getActionResult is the only caller, and execute calls
			// it after populateOutputParameters, so this captures the response text.
			parameter.setFilterValue(getexecutionoutput1());
			this.outputParameters.add(parameter);
		}
		return this.outputParameters;
	}

	/**
	 * execute passes the return value to restCall as the request-parameter argument; here it is
	 * null.
	 */
	public HashMap getRequestParameters() {
		return null;
	}

	/**
	 * execute passes the return value to restCall as the headers argument; here it is null.
	 */
	public HashMap getHeaders() {
		return null;
	}
}
