/*
 * Sends one REST PUT request, with the Attachment input as its body template, as a framework
 * action, and stores the full response text as its only output. execute builds the input list from
 * the fields, calls RestClientManager with a URL template keyed by the Id input, and on success
 * copies the response into executionoutput1. getActionResult then reuses the same cached inputs,
 * plus an output list created after that copy, to build its message. The list is built once, so
 * fields must be set before the first execute call. A failed request returns a failed result
 * without touching the output.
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

@ActionDescriptor(name = "Bugzilla - Update Attachment", description = "Update an attachment for a bug.", category = "Bugzilla.")
public class BugzillaUpdateAttachment extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(BugzillaUpdateAttachment.class);
	
	private static final String SCAPE_CHAR = "\\";
	private static final String CHAR_SET = "UTF-8";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ENCODING = "Accept-Encoding";
	/**
	 * This static is not final. createOutputLocationFile joins it to the caller's directory, so
	 * all instances write to the same file name there.
	 */
	private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";

    /**
     * This cache is filled by the first getInput call. Its values are the fields at that moment,
     * and later setter calls do not alter it.
     */
    private List<InputParam> inputParameters = null;
    /**
     * This cache is filled by the first getOutput call. That call happens in getActionResult after
     * populateOutputParameters, so the filter value is the first run's response.
     */
    private List<OutputParam> outputParameters = null;

	@ParameterDescriptor(name = "user", description = "user Description",
	  out = false, in = true, nullable = true, order = 10,
	  defaultValueAsString = "")
        private String user1;

	@ParameterDescriptor(name = "password", description = "password Description",
	  out = false, in = true, nullable = true, order = 20,
	  defaultValueAsString = "")
        private String password2;

	@ParameterDescriptor(name = "Protocol", description = "Connection protocol to the Bugzilla server.",
	  out = false, in = true, nullable = true, order = 30,
	  defaultValueAsString = "http")
        private String protocol3 = "http";

	@ParameterDescriptor(name = "Host", description = "The host to connect to Bugzilla on.",
	  out = false, in = true, nullable = true, order = 40,
	  defaultValueAsString = "localhost")
        private String host4 = "localhost";

	@ParameterDescriptor(name = "Port", description = "The numeric port on which Bugzilla is running.",
	  out = false, in = true, nullable = true, order = 50,
	  defaultValueAsString = "3000")
        private Integer port5 = 3000;

	@ParameterDescriptor(name = "Source Path", description = "Accurate source path after host and port",
	  out = false, in = true, nullable = true, order = 60,
	  defaultValueAsString = "")
        private String sourcepath6;

	/**
	 * The descriptor name "Id" is also used in getInput and as the ${Id} token in the URL
	 * template. Renaming one without the others breaks their match.
	 */
	@ParameterDescriptor(name = "Id", description = "The Id of the bug to which a comment will be added.",
	  out = false, in = true, nullable = true, order = 70,
	  defaultValueAsString = "")
        private String id7;

	/**
	 * This is the one input declared nullable = false. Its name matches the ${Attachment} body
	 * template passed to restCall.
	 */
	@ParameterDescriptor(name = "Attachment", description = "The Bugzilla Attachment object.",
	  out = false, in = true, nullable = false, order = 80,
	  defaultValueAsString = "")
        private String attachment8;

	/**
	 * authType is not placed in the input list. restCall receives it directly as its second
	 * argument.
	 */
	@ParameterDescriptor(name = "authType", description = "Authenthication type.", out = false, in = true, nullable = true,
      defaultValueAsString = "Authentication.BASIC", order = 90)
        private Authentication authType = Authentication.BASIC;

	/**
	 * This field stays null until a non-blank response is received. A later blank response leaves
	 * the earlier value in place.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.",
	  out = true, in = false)
        private String executionoutput1;

        public String getuser1() {
            return user1;
        }

        public void setuser1(String user) {
            this.user1 = user;
        }

        public String getpassword2() {
            return password2;
        }

        public void setpassword2(String password) {
            this.password2 = password;
        }

        public String getprotocol3() {
            return protocol3;
        }

        public void setprotocol3(String protocol) {
            this.protocol3 = protocol;
        }

        public String gethost4() {
            return host4;
        }

        public void sethost4(String host) {
            this.host4 = host;
        }

        public Integer getport5() {
            return port5;
        }

        public void setport5(Integer port) {
            this.port5 = port;
        }

        public String getsourcepath6() {
            return sourcepath6;
        }

        public void setsourcepath6(String sourcePath) {
            this.sourcepath6 = sourcePath;
        }

        public String getid7() {
            return id7;
        }

        public void setid7(String id) {
            this.id7 = id;
        }

        public String getattachment8() {
            return attachment8;
        }

        public void setattachment8(String attachment) {
            this.attachment8 = attachment;
        }
    
	public String getexecutionoutput1() {
		return executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput) {
		this.executionoutput1 = executionoutput;
	}
            
	@Override
	public ActionResult execute() {
	  String response = "NO RESPONSE";
          try {
            log.debug("A call was received to execute a Restful Action: Bugzilla - Update Attachment");
            RestClientManager rest = new RestClientManager();
            response = rest.restCall(HttpMethod.PUT, authType, getInput(), "${Protocol}://${Host}:${Port}/${Source Path}/attachment/${Id}", 30, "utf-8","application/json","${Attachment}", getRequestParameters(),getHeaders());
            
            log.debug("REST call response: " + response);
          } catch (Exception e) {
            String errMsg = "There was an error trying to execute a REST Call Action: 'Bugzilla - Update Attachment'" + " for Action Pack: ";

            log.error(errMsg, e);
            // Any exception, including one raised while building inputs, makes the action fail.
            // The message is the logged text followed by the exception message.
            return new ActionResult(false, errMsg + e.getMessage());
          }

          // This is reached only when restCall returned. It must run before getActionResult, whose
          // getOutput call reads executionoutput1.
          populateOutputParameters(response);
	  return getActionResult();
	}
        
	private void populateOutputParameters(String response) {
	   // A null, empty or blank response is skipped, and the output keeps its earlier value.
	   if (StringUtils.isBlank(response)) {
                log.debug("Output is empty");
                return;
            }

            try {
              // [\s\S] matches every character, line breaks included. The greedy match found at
              // position 0 therefore spans the full response, so regExMatch is never null here and
              // valueOf never yields "null".
              Pattern pattern = Pattern.compile("[\\s\\S]*");
              Matcher match = pattern.matcher(response);
              String regExMatch = null;
              if (match.find()) {
                regExMatch = match.group();
              }
              this.executionoutput1 = String.valueOf(regExMatch);
            } catch(PatternSyntaxException e) {
              log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
            } catch(Exception e) {
              // Failures are logged but not rethrown, so a populating error does not fail the
              // action.
              log.error("Caught exception during populating output parameter: Execution Output", e);
            }
	}
        
	/**
	 * The result is always a success. The fixed message is passed through input replacement first
	 * and output replacement second.
	 */
	private ActionResult getActionResult() {
          ActionResult result = null;
          try {
            result = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
          } catch (Exception e) {
            // When replacement throws, the action still succeeds, with the unreplaced message.
            log.error("There was an error on the replacement of parameters", e);
            result = new ActionResult(true, "Execution succeeded.");
          }
		  
          return result;
	}
        
  /**
   * Creates outputLocation with any missing parents, then writes content to
   * rdkWebserviceOutput.txt within it. For "/data/run" with separator "/", the file is
   * "/data/run/rdkWebserviceOutput.txt". SecurityException and IOException are both rethrown as
   * ActionException with the cause attached.
   */
  private void createOutputLocationFile(String outputLocation, String content) throws ActionException {
    File outputFileDirectory = new File(outputLocation);
    if(!outputFileDirectory.exists()) {
      try {
        // A false return from mkdirs is ignored. If the directory is still absent, opening the
        // writer below fails with IOException.
        outputFileDirectory.mkdirs();
      } catch(SecurityException e) {
        log.error("Caught security exception while creating output location: " + outputLocation);
        throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
      }
    }

    String filePath = outputLocation + File.separator + WEBSERVICE_OUTPUT;
 
	// Creates FileWriter with the file path
       try {
		// FileWriter opens in overwrite mode, so an earlier file with this name is replaced.
		FileWriter outputFile = new FileWriter(filePath);
                outputFile.write(content);
 
		//Flush the output to the file
		outputFile.flush();
 
		//Close the Stream
		outputFile.close();
	} catch (IOException e1) {
          log.error("Caught IO exception during writing to file");
          throw new ActionException("IO exception during writing to file: " + e1.getMessage(), e1);
                
	}
  }         
            
 /**
  * Builds eight entries in a fixed order. Each entry's display name is the token used in the URL
  * and body templates, and its variable name is the lower-case form.
  */
 private List<InputParam> getInput() {
   if (inputParameters == null) {
    inputParameters = new ArrayList<>();
    InputParam param = null;
    param = new InputParam();
    param.setName("user");
    param.setVariableName("user");
    param.setType(VarType.String);
    param.setValue(user1);
    inputParameters.add(param);
    param = new InputParam();
    param.setName("password");
    param.setVariableName("password");
    param.setType(VarType.String);
    param.setValue(password2);
    inputParameters.add(param);
    param = new InputParam();
    param.setName("Protocol");
    param.setVariableName("protocol");
    param.setType(VarType.String);
    param.setValue(protocol3);
    inputParameters.add(param);
    param = new InputParam();
    param.setName("Host");
    param.setVariableName("host");
    param.setType(VarType.String);
    param.setValue(host4);
    inputParameters.add(param);
    param = new InputParam();
    param.setName("Port");
    param.setVariableName("port");
    param.setType(VarType.Integer);
    // A null port leaves this entry without a value rather than storing "null". The entry is still
    // added, so there are always eight.
    if (port5 != null) {
      param.setValue(port5.toString());
    }
    inputParameters.add(param);
    param = new InputParam();
    param.setName("Source Path");
    param.setVariableName("sourcepath");
    param.setType(VarType.String);
    param.setValue(sourcepath6);
    inputParameters.add(param);
    param = new InputParam();
    param.setName("Id");
    param.setVariableName("id");
    param.setType(VarType.String);
    param.setValue(id7);
    inputParameters.add(param);
    param = new InputParam();
    param.setName("Attachment");
    param.setVariableName("attachment");
    param.setType(VarType.String);
    param.setValue(attachment8);
    inputParameters.add(param);
   }
   return inputParameters;
 }
 
 /**
  * Holds one entry of filter type REGEX. Its filter value is executionoutput1 as read when the
  * list is first created.
  */
 private List<OutputParam> getOutput() {
   if (outputParameters == null) {
    outputParameters = new ArrayList<>();
    OutputParam param = null;
    param = new OutputParam();
    param.setName("Execution Output");
    param.setVariableName("executionoutput");
    param.setType(VarType.String);
    param.setFilterType(FilterType.REGEX);
    param.setFilterValue(executionoutput1);
    outputParameters.add(param);
   }
   return outputParameters;
 }

  /**
   * Returns null, and restCall receives that null as its request-parameter argument.
   */
  public HashMap getRequestParameters() {
    return null;
  }            
        
  /**
   * Returns null, passed unchanged to restCall as its header argument.
   */
  public HashMap getHeaders() {
    return null;
  }  	
        
}
