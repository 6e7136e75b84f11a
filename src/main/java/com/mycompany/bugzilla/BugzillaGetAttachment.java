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
 * Action that sends one GET request for a Bugzilla attachment and exposes the whole response body
 * as "Execution Output". Every input is read through getInput, so the fields must be set before
 * execute runs.
 */
@ActionDescriptor(name = "Bugzilla - Get Attachment", description = "Get the Bugzilla Attachment object by id.", category = "Bugzilla.")
public class BugzillaGetAttachment extends Action {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(BugzillaGetAttachment.class);

    private static final String SCAPE_CHAR = "\\";
    private static final String CHAR_SET = "UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ENCODING = "Accept-Encoding";
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";
    
    // instance of input/output lists
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;
  
    
    
      // input or properties fields
	@ParameterDescriptor(name = "user", description = "user Description", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
    private String user1;

	@ParameterDescriptor(name = "password", description = "password Description", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
    private String password2;

	@ParameterDescriptor(name = "Protocol", description = "Connection protocol to the Bugzilla server.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "http")
    private String protocol3 = "http";

	@ParameterDescriptor(name = "Host", description = "The host to connect to Bugzilla on.", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "localhost")
    private String host4 = "localhost";

	/**
	 * Port is nullable per its descriptor, and getInput handles a null value.
	 */
	@ParameterDescriptor(name = "Port", description = "The numeric port on which Bugzilla is running.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "3000")
    private Integer port5 = 3000;

	@ParameterDescriptor(name = "Source Path", description = "Accurate source path after host and port", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
    private String sourcepath6;

	@ParameterDescriptor(name = "Id", description = "The Id of the attachment to retrieve.", out = false, in = true, nullable = true, order = 70, defaultValueAsString = "")
    private String id7;

    //auth type definition
	@ParameterDescriptor(name = "authType", description = "Authenthication type.", out = false, in = true, nullable = true,  defaultValueAsString = "Authentication.NONE", order = 80)
    private Authentication authType = Authentication.NONE;
    
      // output fields
	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
    private String executionoutput1;

    public String getuser1() {
        return user1;
    }
    
    /**
     *
     * @param user1 the user to set
     */
    public void setuser1(String user1) {
        this.user1 = user1;
    }
    
    /**
     * 
     * @return the password
     */
    public String getpassword2(){
    	return password2;
    }
    
    /**
     * 
     * @param password2 the password to set
     */
    public void setpassword2(String password2){
    	this.password2 = password2;
    }
    
    /**
     *
     * @return the protocol
     */
    public String getprotocol3() {
        return protocol3;
    }

    /**
     *
     * @param protocol3 the protocol to set
     */
    public void setprotocol3(String protocol3) {
        this.protocol3 = protocol3;
    }

    /**
     *
     * @return the host
     */
    public String gethost4() {
        return host4;
    }

    /**
     * @param host4 the host to set
     */
    public void sethost4(String host4) {
        this.host4 = host4;
    }

    /**
     *
     * @return the port
     */
    public Integer getport5() {
        return port5;
    }

    /**
     * @param port5 the port to set.
     */
    public void setport5(Integer port5) {
        this.port5 = port5;
    }

    /**
     * @return the source path
     */
    public String getsourcepath6() {
        return sourcepath6;
    }

    /**
     * @param sourcepath6 the source path to set
     */
    public void setsourcepath6(String sourcepath6) {
        this.sourcepath6 = sourcepath6;
    }

    /**
     * @return the id
     */
    public String getid7() {
        return id7;
    }

    /**
     * @param id7 the id to set.
     */
    public void setid7(String id7) {
        this.id7 = id7;
    }

    /**
     *
     * @return the execution output
     */
    public String getexecutionoutput1() {
        return executionoutput1;
    }

    /**
     *
     * @param executionoutput1 the execution output to set
     */
    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }

    /**
     *
     * @return ActionResult with execution result
     */
    @Override
    public ActionResult execute() {
        String response = "NO RESPONSE";
        try {
            log.debug("A call was received to execute a Restful Action: Bugzilla - Get Attachment");

            response = new RestClientManager().restCall(HttpMethod.GET,
                                                        authType, getInput(), "${Protocol}://${Host}:${Port}/${Source Path}/attachment/${Id}",
                                                        30, "", "", "", getRequestParameters(), getHeaders());
            log.debug("REST call response: " + response);
        } catch (Exception e) {
            // Any exception from the call ends the action here with a failed result: this fixed
            // text plus the exception message. Output parameters are not set on this path.
            String errorMessage = "There was an error trying to execute a REST Call Action: 'Bugzilla - Get Attachment' for Action Pack: ";
            log.error(errorMessage, e);
            return new ActionResult(false, errorMessage + e.getMessage());
        }

        // This call must come before getActionResult. getOutput copies executionoutput1 into the
        // filter value only when it first builds its list, and that first build happens inside
        // getActionResult.
        populateOutputParameters(response);
        return getActionResult();
    }

    /**
     * method to populate output parameters 
     * Bugzilla outputs are populated.
     * 
     *@param outputStr - output string to populate output parameters from
     */
    private void populateOutputParameters (String outputStr) {

    	
        // In case nothing return from this or has length 0, skip it all.
        if (StringUtils.isBlank(outputStr)) {
            // Null, empty and whitespace-only responses stop here and leave executionoutput1 at
            // its previous value, which is null on a fresh instance.
            log.debug("Output is empty");
            return;
        }

        try { 	
            // Pulling output
            Pattern  p;
            Matcher m;
            String regExMatch =null;
            
            // [\s\S] matches any character including line breaks, and the greedy * lets the first
            // find() take the whole response. regExMatch therefore ends up as the full text, so a
            // response "a\nb" gives "a\nb".
            p = Pattern.compile("[\\s\\S]*");
            m = p.matcher(outputStr);

            if (m.find()) {

                regExMatch = m.group(); 
            }
        
            // Set the output parameter value.
            executionoutput1 = String.valueOf(regExMatch);
		} catch (PatternSyntaxException e) {
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
		} catch (Exception e) {
			log.error("Caught exception during populating output parameter: Execution Output", e);
		}
    }
    
    /**
     * 
     * @return the successful result with parameters replaced, or as written if the replacement fails
     */
    private ActionResult getActionResult() {
        ActionResult result = null;
        try {
            // The success text goes through input replacement first and then output replacement.
            // If either throws, the error is logged and the text is left as written.
            result = new ActionResult(true,
                                      ReplacementsHelper.replaceOutputParameters(
                                      ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
            result = new ActionResult(true, "Execution succeeded.");
        }

        return result;
    }
    
    /**
     * 
     * @param outputLocation directory to write the output file into
     * @param content text to write
     * @throws ActionException if the directory or file cannot be written
     */
    private void createOutputLocationFile(String outputLocation, String content) throws ActionException {
        // Let's check if this outputLocation exists.
        File file = new File(outputLocation);
        if (!file.exists()) {
            // so, this location DOESN'T exitst, we need to create it.
            try {
                // The boolean from mkdirs is not checked. A directory that could not be created
                // shows up only as the IOException from the FileWriter below.
                file.mkdirs();
            } catch (SecurityException e) {
                log.error("Caught security exception while creating output location: " + outputLocation);
                throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
            }
        }

        // The file name is fixed, so every call writes the same file inside outputLocation.
        String outputLocationPath = outputLocation + File.separator + WEBSERVICE_OUTPUT;

        try {
            // A FileWriter opened this way replaces any existing content and encodes with the
            // platform default charset.
            FileWriter fw = new FileWriter(outputLocationPath);
            fw.write(content);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /**
     *
     * @return inputParameters list
     */
    private List<InputParam> getInput() {
        // The list is built once and cached, so it keeps the field values seen on the first call
        // and later setter calls do not reach it. execute reads it twice, for the REST call and in
        // getActionResult, and both reads get the same list.
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam inputParam = null;

            
            InputParam userParam = new InputParam();
            userParam.setName("user");
            userParam.setVariableName("user");
            userParam.setType(VarType.String);
            userParam.setValue(this.user1);
            inputParameters.add(userParam);

            
            InputParam passwordParam = new InputParam();
            passwordParam.setName("password");
            passwordParam.setVariableName("password");
            passwordParam.setType(VarType.String);
            passwordParam.setValue(this.password2);
            inputParameters.add(passwordParam);

            
            inputParam = new InputParam();
            inputParam.setName("Protocol");
            inputParam.setVariableName("protocol");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.protocol3);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Host");
            inputParam.setVariableName("host");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.host4);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Port");
            inputParam.setVariableName("port");
            inputParam.setType(VarType.Integer);
            // A null port leaves this parameter without a value. Otherwise the number is passed as
            // text, so 3000 becomes "3000".
            if (this.port5 != null) {
                inputParam.setValue(this.port5.toString());
            }
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Source Path");
            inputParam.setVariableName("sourcepath");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.sourcepath6);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Id");
            inputParam.setVariableName("id");
            inputParam.setType(VarType.String);
            inputParam.setValue(this.id7);
            inputParameters.add(inputParam);

        }
        
      
        
        return inputParameters;
    }

    /**
     *
     * @return outputParameters list
     */
    private List<OutputParam> getOutput() {
        // This list is also built once, so the filter value is whatever executionoutput1 held at
        // the first call and is not refreshed later.
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam outputParam = null;

            outputParam = new OutputParam();
            outputParam.setName("Execution Output");
            outputParam.setVariableName("executionoutput");
            outputParam.setType(VarType.String);
            outputParam.setFilterType(FilterType.REGEX);
            outputParam.setFilterValue(this.executionoutput1);
            outputParameters.add(outputParam);
        }

        return outputParameters;
    }

 
	/**
	 * 
	 * @return HashMap
	 */
	public HashMap getRequestParameters() {

		// execute passes this value as-is to restCall as the request parameters.
		return null;
	}

	/**
	 * 
	 * @return HashMap
	 */
	public HashMap getHeaders() {

		// execute passes this value as-is to restCall as the headers.
		return null;
	}

}
