/*
 * Runs a GET search against a Bugzilla REST server built from connection fields and search
 * criteria, and stores the raw response as the action's single output. The platform fills the
 * annotated fields, then execute asks getInput for the parameter list and passes it, with a URL
 * template, to RestClientManager.restCall. On success the response goes into executionoutput1
 * through populateOutputParameters, and getActionResult builds the message from the input list and
 * the output list from getOutput. Both lists are cached in fields on first use, so they carry the
 * values present at that first call. For that reason getOutput must not be called before the
 * response has been stored. A failed REST call ends the run early with a failed result.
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
 * The name given here is repeated word for word in execute's log and error messages, so renaming
 * the action means changing those strings too.
 */
@ActionDescriptor(

		name = "Bugzilla - List Bugs",
		description = "List bugs as per criteria.",
		category = "Bugzilla.")
public class BugzillaListBugs extends Action {
    
	private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(BugzillaListBugs.class);
    
    private static final String SCAPE_CHAR = "\\";
    private static final String CHAR_SET = "UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ENCODING = "Accept-Encoding";
    /**
     * File name that createOutputLocationFile appends to its directory argument.
     */
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";
    
    /**
     * Built lazily by getInput and then returned unchanged on every later call on this instance,
     * including the second use inside getActionResult.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Built lazily by getOutput, which captures executionoutput1 as it stands on that first call;
     * in execute that call happens only after populateOutputParameters has run.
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
      
    /**
     * The annotation default and the field initializer both give http, so the value is the same
     * whether or not the platform applies the declared default.
     */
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
     * Kept as an Integer so it may be null; getInput then leaves the Port entry without a value
     * instead of calling toString on null.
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
     * Goes between the port and /bug in the URL template, which supplies a slash on each side. A
     * value of rest gives .../3000/rest/bug, and a value that itself starts or ends with a slash
     * is not trimmed here.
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
    
    @ParameterDescriptor(
    		  name = "Product",
    		  description = "The product criteria for this search.",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 70,
    		  defaultValueAsString = "")
    private String product7;
    
    @ParameterDescriptor(
    		  name = "Component",
    		  description = "The component criteria for this search.",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 80,
    		  defaultValueAsString = "")
    private String component8;
    
    @ParameterDescriptor(
    		  name = "Priority",
    		  description = "The priority criteria for this search.",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 90,
    		  defaultValueAsString = "")
    private String priority9;
    
    @ParameterDescriptor(
    		  name = "Severity",
    		  description = "The severity criteria for this search.",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 100,
    		  defaultValueAsString = "")
    private String severity10;
    

    /**
     * Goes after the last & of the query string, so it should already be in key=value form, for
     * example limit=10&status=NEW; this class neither encodes nor checks it.
     */
    @ParameterDescriptor(
    		  name = "Parameters",
    		  description = "The parameters used as criteria for this search.",
    		  out = false,
    		  in = true,
    		  nullable = true,
    		  order = 110,
    		  defaultValueAsString = "")
    private String parameters11;
    
    
    /**
     * Passed directly to restCall as its authentication argument. Unlike the other inputs, it is
     * not part of the list that getInput builds.
     */
    @ParameterDescriptor(
                            name = "authType",
                            description = "Authenthication type.",
                            out = false,
                            in = true,
                            nullable = true,
                            defaultValueAsString = "Authentication.NONE",
                            order = 120)
   private Authentication authType = Authentication.NONE;
    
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
     * Like every setter in this class, this only changes the field; once getInput has cached its
     * list, a new value no longer reaches the request or the message replacement.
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
    
    
    public String getproduct7() {
    	return product7;
    }

    public void setproduct7(String product7) {
    	this.product7 = product7;
    }
    
    
    public String getcomponent8() {
    	return component8;
    }

    public void setcomponent8(String component8) {
    	this.component8 = component8;
    }
    
    public String getpriority9() {
    	return priority9;
    }

    public void setpriority9(String priority9) {
    	this.priority9 = priority9;
    }
    
    public String getseverity10() {
    	return severity10;
    }

    public void setseverity10(String severity10) {
    	this.severity10 = severity10;
    }
    
    public String getparameters11() {
    	return parameters11;
    }

    public void setparameters11(String parameters11) {
    	this.parameters11 = parameters11;
    }

    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }
    
    /**
     * The order of the success path matters: first the REST call, then storing the response, then
     * the message. getOutput is first called inside getActionResult and takes its snapshot of
     * executionoutput1 at that point.
     */
    @Override
    public ActionResult execute() {

        String response;
        // The try covers both building the inputs and the call itself, so an exception from either
        // becomes a failed result below.
        try {
            // Log action start
            log.debug("A call was received to execute a Restful Action: Bugzilla - List Bugs");
            // The placeholders use the names that getInput assigns with setName, not the
            // lower-case variable names, so ${Source Path} pairs with the entry named Source Path.
            // The query keys are literal text, so product=, component=, priority= and severity=
            // are in the URL even when their fields are empty.
            response = new RestClientManager().restCall(HttpMethod.GET,
                                                        authType,
                                                        getInput(),
                                                        "${Protocol}://${Host}:${Port}/${Source Path}/bug?product=${Product}&component=${Component}&priority=${Priority}&severity=${Severity}&${Parameters}",
                                                        30,
                                                        "",
                                                        "",
                                                        "",
                                                        getRequestParameters(),
                                                        getHeaders());

            log.debug("REST call response: " + response);
        } catch (Exception e){
            // The exception text is appended directly after the trailing space; if the exception
            // has no message, string concatenation adds the word null.
            String errorMessage = "There was an error trying to execute a REST Call Action: 'Bugzilla - List Bugs' for Action Pack: ";
            log.error(errorMessage, e);
            // Returning here skips populateOutputParameters, so executionoutput1 keeps whatever it
            // held before this call (null on a fresh instance).
            return new ActionResult(false, errorMessage + e.getMessage());
        }

        populateOutputParameters(response);


        // Only the REST failure above produces a false result; once the call returns, the action
        // always reports success.
        return getActionResult();
    }


    /**
     * StringUtils.isBlank is true for null, empty and whitespace-only text, so any of these
     * returns without touching executionoutput1.
     */
    private void populateOutputParameters(String output) {
        if (StringUtils.isBlank(output)) {
            log.debug("Output is empty");
            return;
        }

        try {
            // [\s\S]* matches any character, line breaks included, and is greedy. The first find()
            // therefore spans the whole input from index 0: a response of {"bugs":[]} with a
            // trailing newline is captured with the newline, and executionoutput1 ends up equal to
            // the full response.
            Pattern pattern = Pattern.compile("[\\s\\S]*");
            Matcher matcher = pattern.matcher(output);
            String regExMatch = null;
            
	
	        if (matcher.find()) {
		         regExMatch = matcher.group();
	        }
	        // With this pattern find() always succeeds, even with an empty match, so regExMatch is
	        // non-null here. String.valueOf would otherwise store the text "null".
	        executionoutput1 = String.valueOf(regExMatch);
        } catch (PatternSyntaxException pse) {
            log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
        } catch (Exception e) { 
        	// Errors are logged and swallowed, so execute goes on to report success even if the
        	// output could not be stored.
        	log.error("Caught exception during populating output parameter: Execution Output", e);
        }	
    }
    
    
    /**
     * Resolves the fixed message in two steps, with input replacement nested inside output
     * replacement. Output placeholders are therefore handled on text whose input placeholders are
     * already done, and both steps use the cached lists.
     */
    private ActionResult getActionResult() {
       ActionResult result = null;
       try {
            result = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded." , 
            	                                                                                                                  getInput()),
            	  			                                                                                                          getOutput()));
       } catch(Exception e) {
            log.error("There was an error on the replacement of parameters", e);
            // This fallback still reports success, with the unreplaced text, so a replacement
            // error never turns a completed REST call into a failure.
            result = new ActionResult(true, "Execution succeeded.");
       }
       return result;
    }

    
    /**
     * Makes the directory if it is missing, then writes output to rdkWebserviceOutput.txt inside
     * it, replacing any earlier content because FileWriter opens without append. For example,
     * directory /tmp/out on a Unix system gives /tmp/out/rdkWebserviceOutput.txt. Security and IO
     * errors are rethrown as ActionException, with the original exception kept as the cause.
     */
    private void createOutputLocationFile(String directory, String output)
        throws ActionException
     {
        File outputPath = new File(directory);
        if (!outputPath.exists()){
	       try{
	            // If mkdirs cannot create the path, the problem shows up as the IOException from
	            // the FileWriter below rather than here.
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
     * On the first call, builds eleven entries in the same sequence as the annotation order values
     * (10 to 110). Each entry has the display name matched by the URL placeholders, a lower-case
     * variable name, a type and the current field value. Later calls return that same list.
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
    	    	    
    	     // Typed Integer but carried as text. When port5 is null, setValue is skipped but the
    	     // entry is still added, so the list always contains Port.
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
           parameter.setName("Product");
           parameter.setVariableName("product");
           parameter.setType(VarType.String);
           parameter.setValue(this.product7);
           inputParameters.add(parameter);
           
           parameter = new InputParam();
          parameter.setName("Component");
          parameter.setVariableName("component");
          parameter.setType(VarType.String);
          parameter.setValue(this.component8);
          inputParameters.add(parameter);
          
          parameter = new InputParam();
         parameter.setName("Priority");
         parameter.setVariableName("priority");
         parameter.setType(VarType.String);
         parameter.setValue(this.priority9);
         inputParameters.add(parameter);
         
         parameter = new InputParam();
         parameter.setName("Severity");
         parameter.setVariableName("severity");
         parameter.setType(VarType.String);
         parameter.setValue(this.severity10);
         inputParameters.add(parameter);
         
         parameter = new InputParam();
         parameter.setName("Parameters");
         parameter.setVariableName("parameters");
         parameter.setType(VarType.String);
         parameter.setValue(this.parameters11);
         inputParameters.add(parameter);
      }
      return inputParameters;

    }
    
    
    /**
     * Creates the single Execution Output entry, with the REGEX filter type and the current
     * executionoutput1 as its filter value. If this ran before populateOutputParameters on a fresh
     * instance, that value would be null and would stay cached.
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
     * Returns null, which execute passes unchanged to restCall as the request-parameter argument.
     */
    public HashMap getRequestParameters() {
        return null;
    }

    /**
     * Returns null, which execute passes unchanged to restCall as the headers argument.
     */
    public HashMap getHeaders() {
        return null;
    }

}
