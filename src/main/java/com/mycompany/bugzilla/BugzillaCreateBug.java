/*
 * Defines an action that creates a bug by POSTing a JSON object to the /bug endpoint of a Bugzilla
 * REST server and returns the server's reply as its output. execute fills the ${...} placeholders
 * in the URL and in a seven-key JSON template, using the parameter list from getInput, and sends
 * one request through RestClientManager. When the call returns, populateOutputParameters copies
 * the body into executionOutput and getActionResult builds a success message after substitution.
 * When the call throws, a failed result is returned at once. Both parameter lists are built once
 * and cached, so the values captured on first use hold for the rest of the instance's life.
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

@ActionDescriptor(name = "Bugzilla - Create Bug", description = "Create a new bug.", category = "Bugzilla.")
public class BugzillaCreateBug extends Action
{

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(BugzillaCreateBug.class);

	private static final String SCAPE_CHAR = "\\";

	private static final String CHAR_SET = "UTF-8";

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String ENCODING = "Accept-Encoding";
	
	/**
	 * createOutputLocationFile joins this name to the given directory. Writing twice to the same
	 * directory overwrites the file, because FileWriter is opened without append.
	 */
	private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";

	/**
	 * getInput fills this once and then returns it unchanged. Field values set later are not
	 * picked up.
	 */
	private List<InputParam> inputParameters = null;

	/**
	 * getOutput fills this once, so its entry keeps the executionOutput value seen at that first
	 * call.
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
	
	/**
	 * Product, Component, Summary and Version are the inputs marked non-nullable. Each feeds one
	 * key of the JSON body built in execute.
	 */
	@ParameterDescriptor(name = "Product", description = "The product to use in this action.", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
	private String product;

	@ParameterDescriptor(name = "Component", description = "The component to use in this action.", out = false, in = true, nullable = false, order = 80, defaultValueAsString = "")
	private String component;
	
	@ParameterDescriptor(name = "Summary", description = "The summary to use in this action.", out = false, in = true, nullable = false, order = 90, defaultValueAsString = "")
	private String summary;
	
	@ParameterDescriptor(name = "Version", description = "The version to use in this action.", out = false, in = true, nullable = false, order = 100, defaultValueAsString = "")
	private String version;
	
	/**
	 * Comments, Priority and Severity are nullable, yet their keys are always written into the
	 * body template. What is sent for an unset one depends on how restCall substitutes a null
	 * value.
	 */
	@ParameterDescriptor(name = "Comments", description = "The comments to use in this action.", out = false, in = true, nullable = true, order = 110, defaultValueAsString = "")
	private String comments;
	
	@ParameterDescriptor(name = "Priority", description = "The priority to use in this action.", out = false, in = true, nullable = true, order = 120, defaultValueAsString = "")
	private String priority;
	
	@ParameterDescriptor(name = "Severity", description = "The severity to use in this action.", out = false, in = true, nullable = true, order = 130, defaultValueAsString = "")
	private String severity;
	
	/**
	 * This goes to restCall as the authentication mode and is not part of the getInput list.
	 */
	@ParameterDescriptor(name = "authType" , description = "Authenthication type." , out = false, in = true, nullable = true, defaultValueAsString = "Authentication.BASIC", order = 140)
	private Authentication authType = Authentication.BASIC;

	// Output parameters

	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
	private String executionOutput;

	public BugzillaCreateBug()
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
	 * Port is boxed and may be null. getInput then adds a Port entry with no value.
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

	public String getproduct7() {
		return product;
	}

	public void setproduct7(String newProduct) {
		product = newProduct;
	}
	
	public String getcomponent8() {
		return component;
	}

	public void setcomponent8(String newComponent) {
		component = newComponent;
	}
	
	public String getsummary9() {
		return summary;
	}
	
	public void setsummary9(String newSummary) {
		summary = newSummary;
	}

	public String getversion10() {
		return version;
	}

	public void setversion10(String newVersion) {
		version = newVersion;
	}
	
	public String getcomments11() {
		return comments;
	}

	public void setcomments11(String newComments) {
		comments = newComments;
	}
	
	public String getpriority12() {
		return priority;
	}

	public void setpriority12(String newPriority) {
		priority = newPriority;
	}
	
	public String getseverity13() {
		return severity;
	}
	
	public void setseverity13(String newSeverity) {
		severity = newSeverity;
	}	

	public String getexecutionoutput1() {
		return executionOutput;
	}

	public void setexecutionoutput1(String newExecutionOutput) {
		executionOutput = newExecutionOutput;
	}

	/**
	 * Sends a single POST. Only an exception makes the result fail; any returned text, blank or
	 * not, ends in a successful result.
	 */
	@Override
	public ActionResult execute() {
		// This placeholder is never read. Either restCall replaces it, or the catch returns first.
		String responseMessage = "NO RESPONSE";
		try {
			log.debug("A call was received to execute a Restful Action: Bugzilla - Create Bug");
			// Each of the seven values sits between double quotes in the body, so Priority and
			// Severity are sent as JSON strings. Product TestProduct, for example, becomes
			// "product":"TestProduct". Placeholders such as ${Source Path} use the names set in
			// getInput, not the variable names, so a rename has to touch both places.
			responseMessage = new RestClientManager().restCall(HttpMethod.POST, authType, getInput(), "${Protocol}://${Host}:${Port}/${Source Path}/bug", 30, "utf-8", "application/json", "{\"product\":\"${Product}\",\"component\":\"${Component}\",\"summary\":\"${Summary}\",\"version\":\"${Version}\",\"comments\":\"${Comments}\",\"priority\":\"${Priority}\",\"severity\":\"${Severity}\"}", getRequestParameters(), getHeaders());
			log.debug("REST call response: " + responseMessage);
		} catch (Exception e) {
			String errorMessage = "There was an error trying to execute a REST Call Action: 'Bugzilla - Create Bug' for Action Pack: ";
			// if smth happened here - no proper report regarding action itself can be done
			log.error(errorMessage, e);
			// Returning here skips populateOutputParameters, so executionOutput keeps its earlier
			// value, which is null on a new instance.
			return new ActionResult(false, errorMessage + e.getMessage());
		}

		// The order matters. getOutput is first called inside getActionResult and caches
		// executionOutput as its filter value, so the body has to be stored before that.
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
		// isBlank covers null, empty text and text of only whitespace. In each case
		// executionOutput stays unchanged and the method returns.
		if (StringUtils.isBlank(responseBody)) {
			log.debug("Output is empty");
			return;
		}

		try {
			Pattern pattern;
			Matcher matcher;
			String outputVar = null;

			// This character class matches every character, including line breaks, and the greedy
			// star takes the whole body. A reply of {"id":12} is copied as {"id":12}.
			pattern = Pattern.compile("[\\s\\S]*");
			matcher = pattern.matcher(responseBody);
			if (matcher.find()) {
				outputVar = matcher.group();
			}
			// The pattern can match empty text, so find succeeds on every input and outputVar is
			// never null at this point.
			executionOutput = String.valueOf(outputVar);
			
		} catch (PatternSyntaxException pse) {
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
		}
		catch (Exception e) {
			log.error("Caught exception during populating output parameter: Execution Output", e);
		} 
	}

	/**
	 * Substitutes input and output parameters into the success message. If substitution throws,
	 * the error is logged and the message is left as written.
	 */
	private ActionResult getActionResult() {
		ActionResult actionResult = null;
		try {
			// Input placeholders are replaced before output placeholders. Both calls use the
			// cached lists that execute built, so the values match the ones sent.
			actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
			// Even if substitution fails, the result stays successful with the plain message,
			// because the REST call already returned.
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
				// mkdirs also creates any missing parent directories. Only a SecurityException is
				// turned into an ActionException here.
				outputDirectory.mkdirs();
			} catch (SecurityException se) {
				log.error("Caught security exception while creating output location: " + directory);
				throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
			}
		}

		// For directory /tmp/out on a system whose separator is /, this yields
		// /tmp/out/rdkWebserviceOutput.txt.
		String filePath = directory + File.separator + WEBSERVICE_OUTPUT;
		try {

			// FileWriter with just a path truncates any existing file and writes in the platform
			// default charset.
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
		// Because of the null check, this list is built once from the current field values. It
		// holds thirteen entries in the same order as the annotation order values, and authType is
		// left out.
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
            // A null port leaves the value unset instead of the text null. A port of 8080 is
            // stored as the string 8080.
            if (this.port != null) {
                inputParam.setValue(this.port.toString());
            }
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Source Path");
            inputParam.setVariableName("sourcepath");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.sourcePath);
            inputParameters.add(inputParam);
			
			// The seven entries from Product to Severity supply the values for the seven keys of
			// the JSON body template in execute.
			inputParam = new InputParam();
			inputParam.setName("Product");
			inputParam.setVariableName("product");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.product);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Component");
			inputParam.setVariableName("component");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.component);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Summary");
			inputParam.setVariableName("summary");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.summary);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Version");
			inputParam.setVariableName("version");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.version);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Comments");
			inputParam.setVariableName("comments");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.comments);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Priority");
			inputParam.setVariableName("priority");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.priority);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Severity");
			inputParam.setVariableName("severity");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.severity);
			inputParameters.add(inputParam);
			
		}

		return inputParameters;
	}

	private List<OutputParam> getOutput() {
		// The first call comes from getActionResult, after populateOutputParameters. The filter
		// value is therefore the stored response body, or the earlier executionOutput if the body
		// was blank.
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
	 * This returns null, and execute hands the result to restCall as the request-parameter map.
	 */
	public HashMap getRequestParameters()
    {
        return null;
    }
    
    /**
     * This returns null, and execute hands the result to restCall as the header map.
     */
    public HashMap getHeaders()
    {
        return null;
    }
}
