/*
 * Fetches the comments of one bug, chosen by Id, with a GET to a Bugzilla REST server, and stores
 * the raw response as the action's output. The platform fills the annotated fields, then execute
 * sends the list from getInput and a URL template to RestClientManager.restCall. It then copies
 * the response into executionoutput1 and builds the success message from the cached input and
 * output lists. Both lists are fixed on first use. Because getOutput first runs inside
 * getActionResult, it sees the stored response. A REST failure returns a failed result before any
 * output is stored.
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
 * The name here also appears word for word in execute's log and error messages, so the two must be
 * changed together.
 */
@ActionDescriptor(

		name = "Bugzilla - List Comments",
		description = "Gets comments associate to a bug.",
		category = "Bugzilla.")
public class BugzillaListComments extends Action {
    
	private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(BugzillaListComments.class);
    
    private static final String SCAPE_CHAR = "\\";
    private static final String CHAR_SET = "UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ENCODING = "Accept-Encoding";
    /**
     * File name joined to the directory argument in createOutputLocationFile.
     */
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";
    
    /**
     * Filled once by getInput and reused afterwards, so field changes made after that first call
     * are not reflected.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Filled once by getOutput, which copies executionoutput1 at that moment; execute reaches it
     * only after the response has been stored.
     */
    private List<OutputParam> outputParameters = null;

    //Private parameters of the action
    @ParameterDescriptor(
    		  name = "user",
    		  description = "user Description",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 10,
    		  defaultValueAsString = "")
   private String user1;
    
    @ParameterDescriptor(
    		  name = "password",
    		  description = "password Description",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 20,
    		  defaultValueAsString = "")
    private String password2;    
      
    @ParameterDescriptor(
                             name = "Protocol",
                             description = "Connection protocol to the Bugzilla server.",
                             out = false,
                             in = true,
                             nullable = true,
                             order = 30,
                             defaultValueAsString = "http")
   private String protocol3 = "http";
    
    @ParameterDescriptor(
                             name = "Host",
                             description = "The host to connect to Bugzilla on.",
                             out = false,
                             in = true,
                             nullable = true,
                             order = 40,
                             defaultValueAsString = "localhost")
    private String host4 = "localhost";

    /**
     * An Integer rather than an int, so null is possible; getInput then adds the Port entry
     * without a value.
     */
    @ParameterDescriptor(
                            name = "Port",
                            description = "The numeric port on which Bugzilla is running.",
                            out = false,
                            in = true,
                            nullable = true,
                            order = 50,
                            defaultValueAsString = "3000")
    private Integer port5 = 3000;
    
    /**
     * Placed between the port and /bug, with the template supplying the surrounding slashes, so a
     * value of rest gives .../3000/rest/bug/....
     */
    @ParameterDescriptor(
    		  name = "Source Path",
    		  description = "Accurate source path after host and port",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 60,
    		  defaultValueAsString = "")
    private String sourcepath6;
    
    /**
     * Used as a path segment, so Id 42 gives .../bug/42/comment. The value is a String and is not
     * checked for being numeric or non-empty in this class.
     */
    @ParameterDescriptor(
    		  name = "Id",
    		  description = "The Id of the bug to use in this action.",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 70,
    		  defaultValueAsString = "")
    private String id7;
    
    /**
     * The default here is BASIC, while the bug-listing action defaults to NONE. The value goes
     * straight to restCall and is not part of the getInput list.
     */
    @ParameterDescriptor(
                            name = "authType",
                            description = "Authenthication type.",
                            out = false,
                            in = true,
                            nullable = true,
                            defaultValueAsString = "Authentication.BASIC",
                            order = 80)
   private Authentication authType = Authentication.BASIC;
    
    /* Output */
    @ParameterDescriptor(
                            name = "Execution Output",
                            description = "Standard out from the command execution.",
                            out = true,
                            in = false)
    private String executionoutput1;

    
    
    /* Setters and Getters para cada parametro */
     
    public String getuser1() {
     	return user1;
    }

    /**
     * Setters only update fields; after getInput has built its list, later values are not seen by
     * the request.
     */
    public void setuser1(String user1) {
     	this.user1 = user1;
    }

    public String getpassword2() {
     	return password2;
    }

    public void setpassword2(String password2) {
     	this.password2 = password2;
    }
    
    public String getprotocol3() {
    	return protocol3;
    }

    public void setprotocol3(String protocol3) {
    	this.protocol3 = protocol3;
    }

    public String gethost4() {
    	return host4;
    }

    public void sethost4(String host4) {
    	this.host4 = host4;
    }

    public Integer getport5() {
    	return port5;
    }

    public void setport5(Integer port5) {
    	this.port5 = port5;
    }
    
    public String getsourcepath6() {
    	return sourcepath6;
    }

    public void setsourcepath6(String sourcepath6) {
    	this.sourcepath6 = sourcepath6;
    }
    
    
    public String getid7() {
    	return id7;
    }

    public void setid7(String id7) {
    	this.id7 = id7;
    }
    

    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }

    
    /**
     * The steps run in a fixed order: the call, then storing the response, then the message.
     * Calling getActionResult earlier would cache an output entry without the response.
     */
    @Override
    public ActionResult execute() {

        String response;
        try {
            // Log action start
            log.debug("A call was received to execute a Restful Action: Bugzilla - List Comments");
            response = new RestClientManager().restCall(HttpMethod.GET,
                                                        authType,
                                                        getInput(),
                                                        "${Protocol}://${Host}:${Port}/${Source Path}/bug/${Id}/comment",
                                                        30,
                                                        "",
                                                        "",
                                                        "",
                                                        getRequestParameters(),
                                                        getHeaders());

            log.debug("REST call response: " + response);
        } catch (Exception e){
            // Any exception text is concatenated after this prefix; a null message shows as the
            // word null.
            String errorMessage = "There was an error trying to execute a REST Call Action: 'Bugzilla - List Comments' for Action Pack: ";
            log.error(errorMessage, e);
            // Leaves executionoutput1 unchanged, because populateOutputParameters is skipped on
            // this path.
            return new ActionResult(false, errorMessage + e.getMessage());
        }

        populateOutputParameters(response);


        // From here the result is always a success; only the catch above yields failure.
        return getActionResult();
    }


    /**
     * Null, empty or whitespace-only responses leave executionoutput1 as it was;
     * StringUtils.isBlank covers all three.
     */
    private void populateOutputParameters(String output) {
        if (StringUtils.isBlank(output)) {
            log.debug("Output is empty");
            return;
        }

        try {
            // The greedy class of every character, line breaks included, makes the first find()
            // match the whole response from the start. A two-line body is therefore stored whole,
            // and executionoutput1 equals the input.
            Pattern pattern = Pattern.compile("[\\s\\S]*");
            Matcher matcher = pattern.matcher(output);
            String regExMatch = null;
            
	
	        if (matcher.find()) {
		         regExMatch = matcher.group();
	        }
	        // find() always succeeds with this pattern, so regExMatch is non-null here and the text
	        // "null" is never stored from it.
	        executionoutput1 = String.valueOf(regExMatch);
        } catch (PatternSyntaxException pse) {
            log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
        } catch (Exception e) { 
        	// Nothing is rethrown, so a failure here still ends in a success result from execute.
        	log.error("Caught exception during populating output parameter: Execution Output", e);
        }	
    }
    
    
    /**
     * Input placeholders are replaced first, then output placeholders, in the fixed message text,
     * using the cached lists.
     */
    private ActionResult getActionResult() {
       ActionResult result = null;
       try {
            result = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded." , 
            	                                                                                                                  getInput()),
            	  			                                                                                                          getOutput()));
       } catch(Exception e) {
            log.error("There was an error on the replacement of parameters", e);
            // Replacement errors fall back to the plain text and keep the success flag true.
            result = new ActionResult(true, "Execution succeeded.");
       }
       return result;
    }

    
    /**
     * Creates the directory when absent, then overwrites rdkWebserviceOutput.txt in it with
     * output. Directory /tmp/out on Unix yields /tmp/out/rdkWebserviceOutput.txt.
     * SecurityException and IOException are wrapped in ActionException, with the cause kept.
     */
    private void createOutputLocationFile(String directory, String output)
        throws ActionException
     {
        File outputPath = new File(directory);
        if (!outputPath.exists()){
	       try{
	            // When mkdirs cannot make the path, the failure appears as the IOException from
	            // FileWriter below.
	            outputPath.mkdirs();
            }catch(SecurityException se){
                log.error("Caught security exception while creating output location: " + directory);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }        
       }
       String filePath = directory + File.separator + WEBSERVICE_OUTPUT;
       try{
           FileWriter fileWriter = new FileWriter(filePath);
           fileWriter.write(output);
           fileWriter.flush();
           fileWriter.close();
       }catch (IOException e) {
           log.error("Caught IO exception during writing to file");
           throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
       }
     }
    

    /**
     * On the first call, builds seven entries in annotation order (10 to 70), each with a display
     * name used by the URL placeholders, a lower-case variable name, a type and the field value;
     * the same list is returned afterwards.
     */
    private List<InputParam> getInput() {
       if (inputParameters == null) {
             inputParameters = new ArrayList<InputParam>();
             InputParam parameter = null;
    	          	  
    	     parameter = new InputParam();
    	  	 parameter.setName("user");
    	     parameter.setVariableName("user");
            parameter.setType(VarType.String);
            parameter.setValue(this.user1);
            inputParameters.add(parameter);
    	    	    
    	     parameter = new InputParam();
    	     parameter.setName("password");
    	     parameter.setVariableName("password");
    	     parameter.setType(VarType.String);
    	     parameter.setValue(this.password2);
    	     inputParameters.add(parameter);
    	     
    	     parameter = new InputParam();
    	     parameter.setName("Protocol");
    	     parameter.setVariableName("protocol");
    	     parameter.setType(VarType.String);
    	     parameter.setValue(this.protocol3);
    	     inputParameters.add(parameter);
    	     
    	     parameter = new InputParam();
    	     parameter.setName("Host");
    	     parameter.setVariableName("host");
    	     parameter.setType(VarType.String);
    	     parameter.setValue(this.host4);
    	     inputParameters.add(parameter);
    	    	    
    	     // Port is typed Integer but stored as text; a null port5 skips setValue, and the
    	     // entry is still added.
    	     parameter = new InputParam();
    	     parameter.setName("Port");
    	     parameter.setVariableName("port");
    	     parameter.setType(VarType.Integer);
    	     if (port5 != null)
    	    	 parameter.setValue(port5.toString());                   
             inputParameters.add(parameter);
             
             parameter = new InputParam();
            parameter.setName("Source Path");
            parameter.setVariableName("sourcepath");
            parameter.setType(VarType.String);
            parameter.setValue(this.sourcepath6);
            inputParameters.add(parameter);
             
            parameter = new InputParam();
           parameter.setName("Id");
           parameter.setVariableName("id");
           parameter.setType(VarType.String);
           parameter.setValue(this.id7);
           inputParameters.add(parameter);
      }
      return inputParameters;

    }
    
    
    /**
     * Builds the one Execution Output entry with the REGEX filter type and executionoutput1 as its
     * filter value, captured only on this first call.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
                outputParameters = new ArrayList<OutputParam>();
                OutputParam gpreParam = null;
               
                gpreParam = new OutputParam();
                gpreParam.setName("Execution Output");
                gpreParam.setVariableName("executionoutput");
                gpreParam.setType(VarType.String);
                gpreParam.setFilterType(FilterType.REGEX);
                gpreParam.setFilterValue(executionoutput1);
                outputParameters.add(gpreParam);
           
            }
            return outputParameters;
    }
    
    
    /**
     * Returns null, which is handed unchanged to restCall as its request-parameter argument.
     */
    public HashMap getRequestParameters() {
        return null;
    }

    /**
     * Returns null, which is handed unchanged to restCall as its headers argument.
     */
    public HashMap getHeaders() {
        return null;
    }

}
