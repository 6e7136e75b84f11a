/*
 * Sends a GET request, with the configured authentication type, to a path ending in /user/{Id} and
 * publishes the whole response text as the action's Execution Output. The platform fills the
 * annotated fields before execute runs. execute then builds the input list from them and passes it
 * with the URL template to RestClientManager. It copies the response into executionoutput1, and
 * only after that builds the output list and the success message. Both parameter lists are built
 * once and cached in fields, so they keep the field values seen on their first call. A failed REST
 * call yields a failed result; later errors are only logged and the action still reports success.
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
 * The Action is used to make Restful API calls
 */
@ActionDescriptor(
    name = "Bugzilla - Get User",
    description = "Gets details for a single bug.",
    category = "Bugzilla."
)
@SuppressWarnings({
    "CPD-START",
    "unused",
    "PMD.TooManyFields",
    "PMD.UnusedPrivateField",
    "PMD.MethodArgumentCouldBeFinal",
    "PMD.UnusedFormalParameter",
    "PMD.NonFinalUtilityClass",
    "PMD.UselessParentheses",
    "PMD.EmptyIfStmt"
    })
public class BugzillaGetUser extends Action {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(BugzillaGetUser.class);
    private static final String SCAPE_CHAR = "\\";
    private static final String CHAR_SET = "UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ENCODING = "Accept-Encoding";
    // File name that createOutputLocationFile writes inside the output directory; it is static and
    // not final, so one value serves every instance.
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";
    // Built by getInput on its first call and reused afterwards; null means it has not been built
    // yet.
    private List<InputParam> inputParameters = null;
    // Same lazy cache for getOutput; its single entry captures executionoutput1 when first built,
    // so it must not be built before the response is stored.
    private List<OutputParam> outputParameters = null;

    // getInput reuses the descriptor names of the input fields (user, password, Protocol, Host,
    // Port, Source Path, Id) as parameter names, and the URL template in execute refers to those
    // names in ${...} placeholders.
    @ParameterDescriptor(name = "user", description = "user Description", out = false,
    in = true, nullable = true, order = 10, defaultValueAsString = "")
    private String user1;

    @ParameterDescriptor(name = "password", description = "password Description", out = false,
    in = true, nullable = true, order = 20, defaultValueAsString = "")
    private String password2;

    @ParameterDescriptor(name = "Protocol", description = "Connection protocol to the Bugzilla server.",
    out = false, in = true, nullable = true, order = 30, defaultValueAsString = "http")
    private String protocol3 = "http";

    @ParameterDescriptor(name = "Host", description = "The host to connect to Bugzilla on.",
    out = false, in = true, nullable = true, order = 40, defaultValueAsString = "localhost")
    private String host4 = "localhost";

    // Boxed so it can be null; getInput then adds the Port parameter without a value.
    @ParameterDescriptor(name = "Port", description = "The numeric port on which Bugzilla is running.",
    out = false, in = true, nullable = true, order = 50, defaultValueAsString = "3000")
    private Integer port5 = 3000;

    @ParameterDescriptor(name = "Source Path", description = "Accurate source path after host and port",
    out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
    private String sourcepath6;

    @ParameterDescriptor(name = "Id", description = "The Id of the user to retrieve.",
    out = false, in = true, nullable = true, order = 70, defaultValueAsString = "")
    private String id7;

    // Kept out of the input list and handed to restCall as its own argument, BASIC when nothing
    // else is set.
    @ParameterDescriptor(name = "authType", description = "Authenthication type.",
    out = false, in = true, nullable = true, defaultValueAsString = "Authentication.BASIC", order = 80)
    private Authentication authType = Authentication.BASIC;

    // The only output parameter: populateOutputParameters writes it and getOutput copies it into
    // the REGEX filter value.
    @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.",
    out = true, in = false)
    private String executionoutput1;



    public BugzillaGetUser() {
    }

    /*
     * Getter and Setter pairs for parameters.
     */
    public String getuser1() {
        return user1;
    }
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
    // Accepts null, which getInput turns into a Port parameter with no value.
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
        // The id becomes the last segment of the request path, after /user/.
        this.id7 = id7;
    }

    public String getexecutionoutput1() {
        return executionoutput1;
    }
    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }

    /**
     * Executes the Action main logic and returns an ActionResult with the execution metadata.
     * The ActionResult is similar to a JSON object:
     * {'parameters':
     *     [{'name':'$OUTPUT',
     *       'value':'Return message from the Action'},
     *      {'name':'OtherParameterName',
     *       'value':'Some Value'}],
     *  'exception':'exception message',
     *  'succeeded':true,
     *  'summary':'Action was executed.'
     * }
     */
    @Override
    public ActionResult execute() {
        // restCall's return replaces this value, and if restCall throws the method returns before
        // the value is used.
        String response = "NO RESPONSE";
        try {
            log.debug("A call was received to execute a Restful Action: Bugzilla - Get User");
            // A new client manager is created on every execution; nothing about it is kept in
            // fields.
            RestClientManager rm = new RestClientManager();
            response = rm.restCall(HttpMethod.GET, authType, getInput(), "${Protocol}://${Host}:${Port}/${Source Path}/user/${Id}", 30, "", "", "", getRequestParameters(), getHeaders());
            log.debug("REST call response: " + response);
        } catch (Exception e) {
            String errorString = "There was an error trying to execute a REST Call Action: 'Bugzilla - Get User' for Action Pack: ";
            log.error(errorString, e);
            return new ActionResult(false, errorString + e.getMessage());
        }
        // Must run before getActionResult, because getOutput is first reached there and copies
        // executionoutput1 into the output parameter only once.
        populateOutputParameters(response);
        return getActionResult();
    }

    private void populateOutputParameters(String response) {
        // A null, empty or whitespace-only response leaves executionoutput1 at its previous value,
        // null unless a setter changed it, and execute still reports success.
        if (StringUtils.isBlank(response)) {
            log.debug("Output is empty");
            return;
        }
        try {
            // This pattern matches any run of characters, newlines included, so the first find
            // starts at offset 0 and takes the whole response; regExMatch ends up equal to response.
            // Because the pattern can also match an empty string, find always succeeds and regExMatch is
            // never null here.
            Pattern p = Pattern.compile("[\\s\\S]*");
            Matcher m = p.matcher(response);
            String regExMatch = null;
            if (m.find()) {
                regExMatch = m.group();
            }
            executionoutput1 = String.valueOf(regExMatch);
        } catch (PatternSyntaxException ex) {
            log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
        } catch (Exception ex) {
            // Failures here are logged and swallowed, so execute continues to a successful result
            // with the output field unchanged.
            log.error("Caught exception during populating output parameter: Execution Output", ex);
        }
    }

    // Fills input placeholders first, then output placeholders, in the fixed success text. If
    // replacement throws, the error is logged and the text is left as written.
    private ActionResult getActionResult() {
        ActionResult result = null;
        try {
            // getInput returns the list execute already cached, while this is the first call to
            // getOutput, so the output list is built now from the stored response.
            result = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
            result = new ActionResult(true, "Execution succeeded.");
        }
        return result;
    }

    // Creates outputLocation as a directory when it is absent, then writes response into
    // WEBSERVICE_OUTPUT inside it, replacing any earlier file; for example /tmp/out gives
    // /tmp/out/rdkWebserviceOutput.txt where the separator is a slash.
    private void createOutputLocationFile(String outputLocation, String response) throws ActionException {
        File outputFile = new File(outputLocation);
        if (!outputFile.exists()) {
            try {
                // mkdirs also creates missing parents; only a SecurityException is handled here,
                // and a directory that could not be made surfaces as an IOException when the
                // writer opens the file.
                outputFile.mkdirs();
            } catch (SecurityException ex) {
                log.error("Caught security exception while creating output location: " + outputLocation);
                throw new ActionException("Security exception while creating output location: " + ex.getMessage(), ex);
            }
        }
        String outputFilePath = outputLocation + File.separator + WEBSERVICE_OUTPUT;
        try {
            FileWriter outputFileWriter = new FileWriter(outputFilePath);
            outputFileWriter.write(response);
            outputFileWriter.flush();
            outputFileWriter.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    // Seven entries are added in fixed order: user, password, Protocol, Host, Port, Source Path,
    // Id. Each pairs a display name, used by the URL placeholders, with a lower-case variable name
    // and the field value current on the first call.
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam i_user = new InputParam();
            i_user.setName("user");
            i_user.setVariableName("user");
            i_user.setType(VarType.String);
            i_user.setValue(user1);
            inputParameters.add(i_user);
            InputParam i_password = new InputParam();
            i_password.setName("password");
            i_password.setVariableName("password");
            i_password.setType(VarType.String);
            i_password.setValue(password2);
            inputParameters.add(i_password);
            InputParam i_protocol = new InputParam();
            i_protocol.setName("Protocol");
            i_protocol.setVariableName("protocol");
            i_protocol.setType(VarType.String);
            i_protocol.setValue(protocol3);
            inputParameters.add(i_protocol);
            InputParam i_host = new InputParam();
            i_host.setName("Host");
            i_host.setVariableName("host");
            i_host.setType(VarType.String);
            i_host.setValue(host4);
            inputParameters.add(i_host);
            InputParam i_port = new InputParam();
            i_port.setName("Port");
            i_port.setVariableName("port");
            i_port.setType(VarType.Integer);
            // A null port leaves the value unset rather than calling toString on null; otherwise
            // 3000 becomes the string "3000" even though the type is Integer.
            if (port5 != null) {
                i_port.setValue(port5.toString());
            }
            inputParameters.add(i_port);
            InputParam i_sourcePath = new InputParam();
            i_sourcePath.setName("Source Path");
            i_sourcePath.setVariableName("sourcepath");
            i_sourcePath.setType(VarType.String);
            i_sourcePath.setValue(sourcepath6);
            inputParameters.add(i_sourcePath);
            InputParam i_id = new InputParam();
            i_id.setName("Id");
            i_id.setVariableName("id");
            i_id.setType(VarType.String);
            i_id.setValue(id7);
            inputParameters.add(i_id);
        }
        return inputParameters;
    }

    // Holds one REGEX-filtered entry named Execution Output, whose filter value is
    // executionoutput1 as it stands on the first call; later changes to the field are not seen.
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam o_executionOutput = new OutputParam();
            o_executionOutput.setName("Execution Output");
            o_executionOutput.setVariableName("executionoutput");
            o_executionOutput.setType(VarType.String);
            o_executionOutput.setFilterType(FilterType.REGEX);
            o_executionOutput.setFilterValue(executionoutput1);
            outputParameters.add(o_executionOutput);
        }
        return outputParameters;
    }

    /**
    * Specifies body parameters in form of a hash map if needed, returns null otherwise
    */
    public HashMap getRequestParameters() {
        // execute passes this straight to restCall as the request-parameter argument, and passes
        // getHeaders as the headers argument.
        return null;
    }
    /**
    * Specifies header parameters in form of a hash map if needed, returns null otherwise
    */
    public HashMap getHeaders() {
        return null;
    }
}
//CPD-OFF
