/*
 * Defines a platform action that updates one Bugzilla bug over REST. It sends the Bug input as a
 * JSON PUT body to a URL built from the protocol, host, port, source path and id inputs. execute
 * builds the input list in getInput, hands it with the URL and body templates to
 * RestClientManager, then copies the response text into the Execution Output field.
 * getActionResult runs the fixed success message through input and output replacements, which read
 * the lists that getInput and getOutput build once and keep in fields. Any exception from the REST
 * call ends the action with a failed result carrying the exception message.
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

/**
 * The fields carrying ParameterDescriptor form the action's inputs and its one output; the input
 * order values run from 10 to 90 in steps of 10.
 */
@ActionDescriptor(name = "Bugzilla - Update Bug", description = "Update a bug.", category = "Bugzilla.")
public class BugzillaUpdateBug extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(BugzillaUpdateBug.class);

    private static final String SCAPE_CHAR = "\\";
    private static final String CHAR_SET = "UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ENCODING = "Accept-Encoding";
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";


    /**
     * Built by getInput on first use and then reused, so it holds the field values as they were at
     * that first call.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Built once by getOutput; its filter value is read from executionOutput at that moment and
     * not refreshed later.
     */
    private List<OutputParam> outputParameters = null;

    @ParameterDescriptor(name = "user", description = "user Description", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
    private String user;
    @ParameterDescriptor(name = "password", description = "password Description", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
    private String password;
    /**
     * The name values in these descriptors, such as Protocol and Source Path, match the names set
     * in getInput and the placeholders in the URL template used by execute.
     */
    @ParameterDescriptor(name = "Protocol", description = "Connection protocol to the Bugzilla server.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "http")
    private String protocol = "http";
    @ParameterDescriptor(name = "Host", description = "The host to connect to Bugzilla on.", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "localhost")
    private String host = "localhost";
    /**
     * Port is an Integer and may be null; getInput then leaves the Port parameter's value unset
     * instead of calling toString on null.
     */
    @ParameterDescriptor(name = "Port", description = "The numeric port on which Bugzilla is running.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "3000")
    private Integer port = 3000;
    @ParameterDescriptor(name = "Source Path", description = "Accurate source path after host and port", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
    private String sourcePath;
    @ParameterDescriptor(name = "Id", description = "The Id of the bug to update.", out = false, in = true, nullable = true, order = 70, defaultValueAsString = "")
    private String id;
    /**
     * Passed as the ${Bug} body template with content type application/json, so it is expected to
     * hold the JSON text of the fields to change.
     */
    @ParameterDescriptor(name = "Bug", description = "The Bugzilla Bug object with the fields that need to be updated.", out = false, in = true, nullable = true, order = 80, defaultValueAsString = "")
    private String bug;

    /**
     * The authentication type
     **/
    @ParameterDescriptor(name = "authType", description = "Authenthication type.", out = false, in = true, nullable = true, defaultValueAsString = "Authentication.BASIC", order = 90)
    private Authentication authType = Authentication.BASIC;

    /**
     * The action's only output; populateOutputParameters sets it from the REST response, and it is
     * left untouched when the response is blank or the call throws.
     */
    @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
    private String executionOutput;
	
	/**
	 * The accessor pairs below read and write the annotated fields directly; calling a setter
	 * after getInput has run does not change the cached input list.
	 */
	public String getuser1() {
		return user;
	}

	public void setuser1(String user) {
		this.user = user;
	}

	public String getpassword2() {
		return password;
	}

	public void setpassword2(String password) {
		this.password = password;
	}

	public String getprotocol3() {
		return protocol;
	}

	public void setprotocol3(String protocol) {
		this.protocol = protocol;
	}

	public String gethost4() {
		return host;
	}

	public void sethost4(String host) {
		this.host = host;
	}

	public Integer getport5() {
		return port;
	}

	public void setport5(Integer port) {
		this.port = port;
	}

	public String getsourcepath6() {
		return sourcePath;
	}

	public void setsourcepath6(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getid7() {
		return id;
	}

	public void setid7(String id) {
		this.id = id;
	}

	public String getbug8() {
		return bug;
	}

	public void setbug8(String bug) {
		this.bug = bug;
	}

	public String getexecutionoutput1() {
		return executionOutput;
	}

	public void setexecutionoutput1(String executionOutput) {
		this.executionOutput = executionOutput;
	}

    @Override
    public ActionResult execute() {
        // Overwritten by restCall's result; if restCall throws, the catch block returns before
        // this value is ever used.
        String restResponse = "NO RESPONSE";

        try {
            log.debug("A call was received to execute a Restful Action: Bugzilla - Update Bug");
            RestClientManager manager = new RestClientManager();

            restResponse = manager.restCall(
                    HttpMethod.PUT,
                    authType,
                    getInput(),
                    "${Protocol}://${Host}:${Port}/${Source Path}/bug/${Id}",
                    30,
                    "utf-8",
                    "application/json",
                    "${Bug}",
                    this.getRequestParameters(),
                    this.getHeaders()
            );
            log.debug("REST call response: " + restResponse);

        } catch (Exception e) {
            // On this failure path the result is false and its text is this message followed by
            // the exception's message; no output parameter is set.
            String message = "There was an error trying to execute a REST Call Action: 'Bugzilla - Update Bug' for Action Pack: ";
            log.error(message, e);
            return new ActionResult(false, message + e.getMessage());
        }

        // Runs only after a successful call and before getActionResult, so getOutput sees the
        // filled executionOutput when it first builds the output list.
        this.populateOutputParameters(restResponse);

        return getActionResult();
    }

    /**
     * Copies the whole response into executionOutput through a catch-all regex; a blank response
     * (null, empty or whitespace only) returns early and leaves the field as it was.
     */
    private void populateOutputParameters(String restResponse) {

        if (StringUtils.isBlank(restResponse)) {
            log.debug("Output is empty");
            return;
        }
        try {
            // [\s\S]* matches any run of characters including newlines, so find succeeds at index
            // 0 and group returns the entire response; for a response of {"bugs":[]} the output is
            // exactly that text.
            String regex = "[\\s\\S]*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(restResponse);

            String strFound = null;
            if (matcher.find()) {
                strFound = matcher.group();
            }
            // String.valueOf would turn a null strFound into the text null, but with this pattern
            // find does not fail on a non-blank response, so the full text is stored.
            this.executionOutput = String.valueOf(strFound);
       } catch (PatternSyntaxException pse) {
            log.error("Caught exception during populating output parameter: " + "Execution Output" + ". Bad pattern", pse);
        } catch (Exception e) {
            log.error("Caught exception during populating output parameter: " + "Execution Output", e);
        }
    }

    /**
     * Builds the success result: the message Execution succeeded. first has its input placeholders
     * replaced, then its output placeholders, using the cached lists from getInput and getOutput.
     */
    private ActionResult getActionResult() {
        ActionResult result = null;
        try {
            result = new ActionResult(true,
                    ReplacementsHelper.replaceOutputParameters(
                            ReplacementsHelper.replaceInputParameters(
                                    "Execution succeeded.",
                                    this.getInput()
                            ),
                            this.getOutput()
                    )
            );
        } catch (Exception e) {
            // A replacement failure is only logged; the action still reports success, with the
            // plain message in place of the replaced text.
            log.error("There was an error on the replacement of parameters", e);
            result = new ActionResult(true, "Execution succeeded.");
        }
        return result;
    }

    private void createOutputLocationFile(String locationOnHost, String output) throws ActionException {

        File locationFile = new File(locationOnHost);
        if (!locationFile.exists()) {
            try {
                locationFile.mkdirs();
            } catch (SecurityException e) {
                log.error("Caught security exception while creating output location: " + locationOnHost);
                throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
            }
        }

        String outputFileName = locationOnHost + File.separator + WEBSERVICE_OUTPUT;
        try {
            FileWriter fileWriter = new FileWriter(outputFileName);
            fileWriter.write(output);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }

    }

    /**
     * Wraps each input field in an InputParam with a display name, a lower-case variable name and
     * a type, in the same order as the descriptor order values; the list is built only while the
     * cached field is null.
     */
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();

            InputParam inputParam = null;

            //user
            inputParam = new InputParam();
            inputParam.setName("user");
            inputParam.setVariableName("user");
            inputParam.setType(VarType.String);
            inputParam.setValue(user);
            inputParameters.add(inputParam);

            //password
            inputParam = new InputParam();
            inputParam.setName("password");
            inputParam.setVariableName("password");
            inputParam.setType(VarType.String);
            inputParam.setValue(password);
            inputParameters.add(inputParam);

            //Protocol
            inputParam = new InputParam();
            inputParam.setName("Protocol");
            inputParam.setVariableName("protocol");
            inputParam.setType(VarType.String);
            inputParam.setValue(protocol);
            inputParameters.add(inputParam);

            //Host
            inputParam = new InputParam();
            inputParam.setName("Host");
            inputParam.setVariableName("host");
            inputParam.setType(VarType.String);
            inputParam.setValue(host);
            inputParameters.add(inputParam);

            //Port
            inputParam = new InputParam();
            inputParam.setName("Port");
            inputParam.setVariableName("port");
            inputParam.setType(VarType.Integer);
            // Only the port needs converting to text, so a null port leaves this parameter without
            // a value rather than throwing a NullPointerException.
            if(port != null)
            inputParam.setValue(port.toString());
            inputParameters.add(inputParam);

            //Source Path
            inputParam = new InputParam();
            inputParam.setName("Source Path");
            inputParam.setVariableName("sourcepath");
            inputParam.setType(VarType.String);
            inputParam.setValue(sourcePath);
            inputParameters.add(inputParam);

            //Id
            inputParam = new InputParam();
            inputParam.setName("Id");
            inputParam.setVariableName("id");
            inputParam.setType(VarType.String);
            inputParam.setValue(id);
            inputParameters.add(inputParam);

            //Bug
            inputParam = new InputParam();
            inputParam.setName("Bug");
            inputParam.setVariableName("bug");
            inputParam.setType(VarType.String);
            inputParam.setValue(bug);
            inputParameters.add(inputParam);

        }
        return this.inputParameters;
    }

    /**
     * Describes the single Execution Output parameter with a REGEX filter whose value is the
     * executionOutput text at the time of the first call, after which the list is cached.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam outputParam = null;

            //Execution Output
            outputParam = new OutputParam();
            outputParam.setName("Execution Output");
            outputParam.setVariableName("executionoutput");
            outputParam.setType(VarType.String);
            outputParam.setFilterType(FilterType.REGEX);
            outputParam.setFilterValue(executionOutput);
            outputParameters.add(outputParam);
        }
        return this.outputParameters;
    }
	/**
	 * Both map methods return null, and their results are passed straight into restCall as the
	 * request parameters and headers.
	 */
	public HashMap getRequestParameters() {
		return null;
	}
	public HashMap getHeaders() {
		return null;
	}
}
