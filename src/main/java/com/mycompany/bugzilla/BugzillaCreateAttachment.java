/*
 * Defines an action that sends one POST to the attachment endpoint of a single bug on a Bugzilla
 * REST server and keeps the reply as its output. execute fills the ${...} placeholders in the URL
 * and the body, sends the request through RestClientManager with the list from getInput, and on
 * return hands the body to populateOutputParameters and then to getActionResult. getInput and
 * getOutput each build their list once and cache it in a field, so the values read on first use
 * stay fixed for this instance. populateOutputParameters has to run before getActionResult,
 * because getOutput, first called there, copies executionOutput into its cached entry. An
 * exception from the call returns a failed result at once.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ActionDescriptor(name = "Bugzilla - Create Attachment", description = "Create an attachment for a bug.", category = "Bugzilla.")
public class BugzillaCreateAttachment extends Action
{

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(BugzillaCreateAttachment.class);

	private static final String SCAPE_CHAR = "\\";

	private static final String CHAR_SET = "UTF-8";

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String ENCODING = "Accept-Encoding";
	
	/**
	 * createOutputLocationFile appends this name to the directory it is given. FileWriter opens
	 * the file without append, so a second write to the same directory replaces the first file.
	 */
	private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";

	/**
	 * getInput fills this on its first call and returns the same list after that, so it holds the
	 * field values read at that moment.
	 */
	private List<InputParam> inputParameters = null;

	/**
	 * getOutput fills this on its first call, and its single entry keeps the executionOutput value
	 * read then.
	 */
	private List<OutputParam> outputParameters = null;

	@ParameterDescriptor(name = "user", description = "user Description", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String user;

	@ParameterDescriptor(name = "password", description = "password Description", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
	private String password;
	
	@ParameterDescriptor(name = "Protocol", description = "Connection protocol to the Bugzilla server.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "http")
	private String protocol="http";
	
	@ParameterDescriptor(name = "Host", description = "The host to connect to Bugzilla on.", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "localhost")
	private String host="localhost";
	
	@ParameterDescriptor(name = "Port", description = "The numeric port on which Bugzilla is running.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "3000")
	private Integer port=3000;
	
	@ParameterDescriptor(name = "Source Path" , description = "Accurate source path after host and port", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
	private String sourcePath;
	
	@ParameterDescriptor(name = "Id", description = "The Id of the bug to which a comment will be added.", out = false, in = true, nullable = true, order = 70, defaultValueAsString = "")
	private String id;

	/**
	 * The body template is only ${Attachment}, so this value makes up the whole JSON request body.
	 * It is the only input here marked non-nullable.
	 */
	@ParameterDescriptor(name = "Attachment", description = "The Bugzilla Attachment object.", out = false, in = true, nullable = false, order = 80, defaultValueAsString = "")
	private String attachment;
	
	/**
	 * execute passes this to restCall as the authentication mode. Unlike the other inputs, it is
	 * never added to the getInput list.
	 */
	@ParameterDescriptor(name = "authType" , description = "Authenthication type." , out = false, in = true, nullable = true, defaultValueAsString = "Authentication.BASIC", order = 90)
	private Authentication authType = Authentication.BASIC;
	
	// Output parameters

	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
	private String executionOutput;

	public BugzillaCreateAttachment()
	{
	}

	public String getuser1() {
		return user;
	}

	public void setuser1(String newUser) {
		user = newUser;
	}
	
	public String getpassword2() {
		return password;
	}

	public void setpassword2(String newPassword) {
		password = newPassword;
	}
	
	public String getprotocol3() {
		return protocol;
	}

	public void setprotocol3(String newProtocol) {
		protocol = newProtocol;
	}
	
	public String gethost4() {
		return host;
	}

	public void sethost4(String newHost) {
		host = newHost;
	}
	
	/**
	 * Port is a boxed Integer and may be null. In that case getInput leaves the Port entry without
	 * a value.
	 */
	public Integer getport5() {
		return port;
	}
	
	public void setport5(Integer newPort) {
		port = newPort;
	}

    public String getsourcepath6() {
         return sourcePath;
    }

    public void setsourcepath6(final String sourcePath) {
         this.sourcePath = sourcePath;
    }
	
	public String getid7() {
		return id;
	}

	public void setid7(String newId) {
		id = newId;
	}
	
	public String getattachment8() {
		return attachment;
	}

	public void setattachment8(String newAttachment) {
		attachment = newAttachment;
	}

	public String getexecutionoutput1() {
		return executionOutput;
	}

	public void setexecutionoutput1(String newExecutionOutput) {
		executionOutput = newExecutionOutput;
	}

	/**
	 * Runs a single POST. A thrown exception gives a failed result, and any returned string, even
	 * a blank one, leads to a successful result.
	 */
	@Override
	public ActionResult execute() {
		// This default is never reported. restCall either overwrites it, or it throws and the
		// catch returns before the value is read.
		String responseMessage = "NO RESPONSE";
		try {
			log.debug("A call was received to execute a Restful Action: Bugzilla - Create Attachment");
			// The placeholders are spelled like the names set in getInput, for example ${Source
			// Path} and not sourcepath, so renaming one side means changing the other. authType,
			// both templates, the charset, the JSON content type and the results of
			// getRequestParameters and getHeaders all go to this one restCall.
			responseMessage = new RestClientManager().restCall(HttpMethod.POST, authType, getInput(), "${Protocol}://${Host}:${Port}/${Source Path}/bug/${Id}/attachment", 30, "utf-8", "application/json", "${Attachment}", getRequestParameters(), getHeaders());
			log.debug("REST call response: " + responseMessage );
		} catch (Exception e) {
			String errorMessage = "There was an error trying to execute a REST Call Action: 'Bugzilla - Create Attachment' for Action Pack: ";
			// if smth happened here - no proper report regarding action itself can be done
			log.error(errorMessage, e);
			// This returns before populateOutputParameters runs, so executionOutput keeps its
			// earlier value, which is null on a fresh instance.
			return new ActionResult(false, errorMessage + e.getMessage());
		}

		// This must come before getActionResult. getOutput, first called there, copies
		// executionOutput into its cached filter value.
		populateOutputParameters(responseMessage);
		return getActionResult();
	}
	
	/**
	 * Populate all the output parameters with the parsed body from the REST call
	 * output
	 * 
	 * @param responseBody
	 *            REST call's output
	 */
	private void populateOutputParameters(String responseBody) {
		// isBlank is true for null, empty text and text made only of spaces or newlines. In those
		// cases executionOutput is left as it was.
		if (StringUtils.isBlank(responseBody)) {
			log.debug("Output is empty");
			return;
		}

		try {
			Pattern pattern;
			Matcher matcher;
			String outputVar = null;

			// The class matches any character, newlines included, and the star is greedy. find
			// therefore matches from index 0 to the end, and a body of {"id":7} yields {"id":7}
			// unchanged.
			pattern = Pattern.compile("[\\s\\S]*");
			matcher = pattern.matcher(responseBody);
			if (matcher.find()) {
				outputVar = matcher.group();
			}
			// find succeeds on any input with this pattern, so outputVar is always set here. Only
			// a null outputVar would become the text null.
			executionOutput = String.valueOf(outputVar);
			
		} catch (PatternSyntaxException pse) {
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
		}
		catch (Exception e) {
			log.error("Caught exception during populating output parameter: Execution Output", e);
		} 
	}

	/**
	 * Returns a success result whose message has input and output parameters substituted. If
	 * substitution throws, the error is logged and the message is left as written.
	 */
	private ActionResult getActionResult() {
		ActionResult actionResult = null;
		try {
			// Input placeholders are replaced first and output placeholders second. Both calls
			// reuse the cached lists, so they see the same inputs execute sent.
			actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
			// A failure during substitution still reports success with the unsubstituted message,
			// because the REST call itself already returned.
			actionResult = new ActionResult(true, "Execution succeeded.");
		}		
		return actionResult;
	}

	/**
	 * Creates file at specified location with passed content string
	 * @param directory Location Working directory
	 * @param content Input string to be written to file
	 * @throws ActionException Exception if any occurs
	 */
	private void createOutputLocationFile(String directory, String content) throws ActionException {
		File outputDirectory = new File(directory);
		if (!outputDirectory.exists()) {
			try {
				// mkdirs also creates any missing parent directories. Only a SecurityException
				// from it becomes an ActionException.
				outputDirectory.mkdirs();
			} catch (SecurityException se) {
				log.error("Caught security exception while creating output location: " + directory);
				throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
			}
		}

		// On a system whose separator is /, the directory /tmp/out gives
		// /tmp/out/rdkWebserviceOutput.txt.
		String filePath = directory + File.separator + WEBSERVICE_OUTPUT;
		try {

			// The single-argument FileWriter uses the platform default charset and truncates an
			// existing file.
			FileWriter writer = new FileWriter(filePath);
			writer.write(content);
			writer.flush();
			writer.close();
		} catch (IOException ioe) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + ioe.getMessage(), ioe);
		}
	}
	
	private List<InputParam> getInput() {
		// The null check makes this list a one-time snapshot. Setters called after the first
		// getInput do not change what is sent or substituted. It holds eight entries in annotation
		// order, and authType is left out.
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();
			InputParam inputParam = null;

			inputParam = new InputParam();
			inputParam.setName("user");
			inputParam.setVariableName("user");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.user);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("password");
			inputParam.setVariableName("password");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.password);
			inputParameters.add(inputParam);			
			
			inputParam = new InputParam();
			inputParam.setName("Protocol");
			inputParam.setVariableName("protocol");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.protocol);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Host");
			inputParam.setVariableName("host");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.host);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Port");
			inputParam.setVariableName("port");
			inputParam.setType(VarType.Integer );
            // A null port leaves the value unset rather than storing the text null. A port of 3000
            // is stored as the string 3000.
            if(this.port != null) {
				inputParam.setValue(this.port.toString());
			}
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Source Path");
			inputParam.setVariableName("sourcepath");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.sourcePath);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Id");
			inputParam.setVariableName("id");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.id);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Attachment");
			inputParam.setVariableName("attachment");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.attachment);
			inputParameters.add(inputParam);
			
		}

		return inputParameters;
	}

	private List<OutputParam> getOutput() {
		// getActionResult is the first caller, so the filter value is the body stored by
		// populateOutputParameters. If that body was blank, it is whatever executionOutput held
		// before.
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
			OutputParam outputParam = null;

			outputParam = new OutputParam();
			outputParam.setName("Execution Output");
			outputParam.setVariableName("executionoutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(this.executionOutput);
			outputParameters.add(outputParam);
		}

		return outputParameters;
	}
	
	
	/**
	 * This returns null, and execute passes the result to restCall as the request-parameter map.
	 */
	public HashMap getRequestParameters()
    {
        return null;
    }
    
    /**
     * This returns null, and execute passes the result to restCall as the header map.
     */
    public HashMap getHeaders()
    {
        return null;
    }
}
