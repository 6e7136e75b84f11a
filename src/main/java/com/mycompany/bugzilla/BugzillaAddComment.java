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
 * Action that posts the Comment input to one bug's comment endpoint and returns the raw response
 * as Execution Output. The annotation names are the names the URL template refers to.
 */
@ActionDescriptor(name = "Bugzilla - Add Comment", description = "Add a comment for a bug.", category = "Bugzilla.")
public class BugzillaAddComment extends Action {

    /**
     * Java serialization compares this value. Keep it unchanged unless a field change breaks
     * compatibility with stored instances.
     */
    private static final long serialVersionUID = 1L;

    //Logger to print in the log information related to the execution of the action
    private static final Logger log = Logger.getLogger(BugzillaAddComment.class);

    //List of parameters to send to the webservice
    private List<InputParam> inputParameters;

    //List of parameters to get information from the webservice
    private List<OutputParam> outputParameters;

    //Webservice output file
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";

    /*
     *  Region Start
     *
     *  Parameters needed to execute the action.
     *  Each one is also registered on the Input Parameters or the Output Parameters list.
     */

    @ParameterDescriptor(name = "user", description = "user Description", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
    private String user;
    
    /**
     * Like user, this value reaches restCall only through the list built by getInput, typed as
     * VarType.String.
     */
    @ParameterDescriptor(name = "password", description = "password Description", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
    private String password;
    
    /**
     * The initializer and defaultValueAsString both give "https". Change them together so the two
     * defaults stay equal.
     */
    @ParameterDescriptor(name = "Protocol", description = "Connection protocol to the Bugzilla server.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "https")
    private String protocol = "https";
    
    @ParameterDescriptor(name = "Host", description = "The host to connect to Bugzilla on.", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "localhost")
    private String host = "localhost";
    
    /**
     * The default 3000 is given here as an Integer and in the annotation as the string "3000".
     * getInput turns it back into a string.
     */
    @ParameterDescriptor(name = "Port", description = "The numeric port on which Bugzilla is running.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "3000")
    private Integer port = 3000;
    
    /**
     * Inserted between the port and "/bug". For example, "rest" gives ".../3000/rest/bug/...".
     */
    @ParameterDescriptor(name = "Source Path", description = "Accurate source path after host and port", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
    private String sourcePath;
    
    /**
     * Used as a path segment of the URL. It is nullable, like every input here except Comment.
     */
    @ParameterDescriptor(name = "Id", description = "The Id of the bug to which a comment will be added.", out = false, in = true, nullable = true, order = 70, defaultValueAsString = "")
    private String id;
    
    /**
     * The only input declared non-nullable. Its value is passed to restCall through the
     * "${Comment}" template, next to the JSON content type.
     */
    @ParameterDescriptor(name = "Comment", description = "The Bugzilla Comment object.", out = false, in = true, nullable = false, order = 80, defaultValueAsString = "")
    private String comment;

    
    /**
     * Not placed in the input list. It is handed to restCall directly rather than through
     * getInput.
     */
    @ParameterDescriptor(name = "authType", description = "Authenthication type.", out = false, in = true, nullable = true, defaultValueAsString = "Authentication.BASIC", order = 90)
    private Authentication authType = Authentication.BASIC;
    /**
     * Output only. populateOutputParameters fills it with the whole response, and getOutput
     * registers it under the variable name "executionoutput".
     */
    @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
    private String executionOutput;


    /**
     * These accessors read and write the fields with no checks. A setter called after getInput has
     * run does not change the cached input list.
     */
    public String getuser1()
    {
        return this.user;
    }

    public void setuser1(final String value)
    {
        this.user = value;
    }

    public String getpassword2()
    {
        return this.password;
    }

    public void setpassword2(final String value)
    {
        this.password = value;
    }

    public String getprotocol3()
    {
        return this.protocol;
    }

    public void setprotocol3(final String value)
    {
        this.protocol = value;
    }

    public String gethost4()
    {
        return this.host;
    }

    public void sethost4(final String value)
    {
        this.host = value;
    }

    public Integer getport5()
    {
        return this.port;
    }

    public void setport5(final Integer value)
    {
        this.port = value;
    }

    public String getsourcepath6()
    {
        return this.sourcePath;
    }

    public void setsourcepath6(final String value)
    {
        this.sourcePath = value;
    }

    public String getid7()
    {
        return this.id;
    }

    public void setid7(final String value)
    {
        this.id = value;
    }

    public String getcomment8()
    {
        return this.comment;
    }

    public void setcomment8(final String value)
    {
        this.comment = value;
    }

    /**
     * populateOutputParameters overwrites this value whenever the response is not blank.
     */
    public String getexecutionoutput1()
    {
        return this.executionOutput;
    }

    public void setexecutionoutput1(final String value)
    {
        this.executionOutput = value;
    }

    /*
     *  Region End
     */

    /*
     *  Execute Region
     */

    @Override
    public ActionResult execute() {
        // Either restCall's result replaces this text or the catch returns, so
        // populateOutputParameters never sees it.
        String response = "NO RESPONSE";

        // The order matters: populateOutputParameters must set executionOutput before
        // getActionResult runs. getOutput is first built inside getActionResult and caches
        // executionOutput as its filter value.
        try{
            log.debug("A call was received to execute a Restful Action: Bugzilla - Add Comment");
            response = new RestClientManager().restCall(HttpMethod.POST, authType, getInput(), "${Protocol}://${Host}:${Port}/${Source Path}/bug/${Id}/comment", 30, "utf-8", "application/json", "${Comment}", getRequestParameters(), getHeaders());
            log.debug("REST call response: " + response);
        } catch (Exception e) {
            String errorMessage = "There was an error trying to execute a REST Call Action: 'Bugzilla - Add Comment' for Action Pack: ";
            log.error(errorMessage, e);
            return new ActionResult(false, errorMessage + e.getMessage());
        }

        //Populate output parameters from the response.
        populateOutputParameters(response);
        //After populating all outputs, return the result of the action.
        return getActionResult();
    }

    /*
     *  Region End
     */

    /*
     *  Region Handle Output Parameters
     */

    //Populate each individual output parameter. This method sets the values of the parameters
    //
    // Attributes: String response - the String response that will be taken from the web service.
    private void populateOutputParameters(String response) {
        //If the response string is empty then there is no information to populate.
        if (StringUtils.isBlank(response)) {
            // A null, empty or whitespace-only response leaves executionOutput as it was.
            log.debug("Output is empty");
            return;
        }

        //Try to populate the parameter
        try {

            //Populate the Execution Output

            //Obtain the information to be populated on the prarmeter.
            //The whole response is taken into the outputString variable.
            String outputString = null;

            //The following regex matches everything in the response, line breaks included.
            String regex = "[\\s\\S]*";
            // "[\s\S]*" matches any character, line breaks included, so the match starts at index
            // 0 and covers the entire response. For example, {"id":5} yields that same string.
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(response);
            // find() cannot fail here, since the pattern also matches the empty string.
            // outputString is therefore set, and String.valueOf never yields "null".
            if (m.find()) {
                outputString = m.group();
            }

            //Set the extracted value as the value of the output parameter
            executionOutput = String.valueOf(outputString);

            //The catch for the the try above.
        } catch (PatternSyntaxException e) {
            // The pattern is a fixed literal, so this branch is reached only if it is edited into
            // an invalid expression.
            log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
        } catch (Exception e) {
            log.error("Caught exception during populating output parameter: Execution Output", e);
        }


    }

    //Build the action result, perform the replacements if needed and return it
    //
    // Returns: the ActionResult object, with its message left as written if the replacements failed.
    private ActionResult getActionResult() {
        //Declare the action result variable
        ActionResult actionResult = null;

        //Try to build the ActionResult Object
        try {
            //Create a successful action result with the input and output parameters replaced in its message
            actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", this.getInput()), this.getOutput()));

            //The catch for the action result try
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
            actionResult = new ActionResult(true, "Execution succeeded.");
        }

        //Return the action result
        return actionResult;
    }

    //Creates a file to hold the webservice output
    //
    // Attributes: String outputLocation - the path where the file will be created
    private void createOutputLocationFile(String outputLocation, String responseString) throws ActionException {
        File outputDirectory = new File(outputLocation);
        if (!outputDirectory.exists()) {
            try {
                // mkdirs also creates missing parent directories. A SecurityException from it is
                // rethrown as ActionException with the cause kept.
                outputDirectory.mkdirs();
            } catch (SecurityException e) {
                log.error("Caught security exception while creating output location: " + outputLocation);
                throw new ActionException("Security exception while creating output location: "
                        + e.getMessage(), e);
            }
        }
        // For example, outputLocation "/tmp/out" on a Unix-like system gives
        // "/tmp/out/rdkWebserviceOutput.txt".
        String fileName = outputLocation + File.separator + WEBSERVICE_OUTPUT;
        try {
            // FileWriter(String) replaces any existing file and writes with the platform default
            // charset.
            FileWriter outputFile = new FileWriter(fileName);
            outputFile.write(responseString);
            outputFile.flush();
            outputFile.close();
        }catch(IOException e) {
            log.error("Caught IO exception during writing to file");
            // The IOException is kept as the cause. The log line itself carries neither the file
            // name nor the stack trace.
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /*
     *  Region End
     */

    /*
     *  Region Input/Output Initialization
     */

    //Get Input Parameters
    //
    // Returns: List<InputParam> the list of input parameters of the action
    private List<InputParam> getInput() {
        /*
         *  Input Parameters Region
         *  Populate the list of input parameters
         */

        if (inputParameters == null) {
            //Instantiate the input parameter list
            inputParameters = new ArrayList<InputParam>();

            //Declare a new parameter variable
            InputParam param = null;

            /*
             *  The following section defines the Input Parameters.
             */

            

            //Define the input parameter
            param = new InputParam();

            //Assign the input parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("user");

            //Assign the input parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("user");

            //Define the input parameter type from the VarTypes enum.
            param.setType(VarType.String);

            //Assign the input parameter value, the value that will be assigned to the sript variable.
            param.setValue(user);

            //Add input parameter to the list
            inputParameters.add(param);

            
            
            //Define the input parameter
            param = new InputParam();

            //Assign the input parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("password");

            //Assign the input parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("password");

            //Define the input parameter type from the VarTypes enum.
            param.setType(VarType.String);

            //Assign the input parameter value, the value that will be assigned to the sript variable.
            param.setValue(password);

            //Add input parameter to the list
            inputParameters.add(param);

            
            
            //Define the input parameter
            param = new InputParam();

            //Assign the input parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("Protocol");

            //Assign the input parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("protocol");

            //Define the input parameter type from the VarTypes enum.
            param.setType(VarType.String);

            //Assign the input parameter value, the value that will be assigned to the sript variable.
            param.setValue(protocol);

            //Add input parameter to the list
            inputParameters.add(param);

            
            
            //Define the input parameter
            param = new InputParam();

            //Assign the input parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("Host");

            //Assign the input parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("host");

            //Define the input parameter type from the VarTypes enum.
            param.setType(VarType.String);

            //Assign the input parameter value, the value that will be assigned to the sript variable.
            param.setValue(host);

            //Add input parameter to the list
            inputParameters.add(param);

            
            
            //Define the input parameter
            param = new InputParam();

            //Assign the input parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("Port");

            //Assign the input parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("port");

            //Define the input parameter type from the VarTypes enum.
            param.setType(VarType.Integer);

            //Assign the input parameter value, the value that will be assigned to the sript variable.
            if (port != null){
            	// A null port leaves the value unset rather than passing "null". The port 3000 is
            	// sent as the string "3000", while the type stays VarType.Integer.
            	param.setValue(port.toString());
            }

            //Add input parameter to the list
            inputParameters.add(param);

            
            
            //Define the input parameter
            param = new InputParam();

            //Assign the input parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("Source Path");

            //Assign the input parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("sourcepath");

            //Define the input parameter type from the VarTypes enum.
            param.setType(VarType.String);

            //Assign the input parameter value, the value that will be assigned to the sript variable.
            param.setValue(sourcePath);

            //Add input parameter to the list
            inputParameters.add(param);

            
            
            //Define the input parameter
            param = new InputParam();

            //Assign the input parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("Id");

            //Assign the input parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("id");

            //Define the input parameter type from the VarTypes enum.
            param.setType(VarType.String);

            //Assign the input parameter value, the value that will be assigned to the sript variable.
            param.setValue(id);

            //Add input parameter to the list
            inputParameters.add(param);

            
            
            //Define the input parameter
            param = new InputParam();

            //Assign the input parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("Comment");

            //Assign the input parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("comment");

            //Define the input parameter type from the VarTypes enum.
            param.setType(VarType.String);

            //Assign the input parameter value, the value that will be assigned to the sript variable.
            param.setValue(comment);

            //Add input parameter to the list
            inputParameters.add(param);

            
        }

        //Return the input parameter list.
        return inputParameters;
        /*
         *  Region End
         */
    }

    //Get Output Parameters
    //
    // Returns: List<OutputParam> the list of output parameters of the action
    private List<OutputParam> getOutput() {
        /*
         *  Output Parameters Region
         *  Populate the list of output parameters
         */

        if (outputParameters == null) {
            //Instantiate the output parameter list
            outputParameters = new ArrayList<OutputParam>();

            //Declare the output parameter
            OutputParam param = null;

            /*
             *  The following section defines the Output Parameters.
             */

            

            param = new OutputParam();

            //Assign the output parameter name which is how the parameter will be seen in the Nolio UI
            param.setName("Execution Output");

            //Assign the output parameter variable name which is how the parameter will be seen inside the sript
            param.setVariableName("executionoutput");

            //Define the output parameter type from the VarTypes enum.
            param.setType(VarType.String);

            //Assign the filter type value. In other words, determine how the parameter will get the information from the response.
            //The following assignment retrieve the information it needs from running a regex on the response.
            param.setFilterType(FilterType.REGEX);

            //Assign the filter value.
            param.setFilterValue(executionOutput);

            //Add the output parameter to the list
            outputParameters.add(param);

            
            
        }

        //Return the output parameters list
        return outputParameters;

        /*
         *  Region End
         */
    }

    /*
     * Region Headers & Request Parameters
     */

    //Get Request Parameters
    //
    // Returns: HashMap the list of request parameters of the action
    public HashMap getRequestParameters() {
        // restCall receives null for the request parameters. This action defines none.
        return null;
    }

    //Get Headers
    //
    // Returns: HashMap the list of headers of the action
    public HashMap getHeaders() {
        // restCall likewise receives null for the headers. The content type is passed to restCall
        // as a separate argument instead.
        return null;
    }

    /* Region End
     */
}
