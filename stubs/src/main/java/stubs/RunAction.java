package stubs;

import com.ca.nolio.rdk.dto.Authentication;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stand-in for the automation agent: loads one action, sets its fields by their
 * ParameterDescriptor names, runs it and prints its result and out-parameters.
 *
 * Usage: RunAction ActionClass ["Name=value" ...], where ActionClass is a simple name in
 * com.mycompany.bugzilla or a full one. Exits 0 when the action succeeded, 1 when it failed and
 * 2 when a parameter is unknown or a required one has no value.
 */
public final class RunAction {

    static {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    /** What one run of an action gave: its result and its out-parameters by name. */
    public static final class Outcome {
        public final ActionResult result;
        public final Map<String, Object> outputs = new LinkedHashMap<String, Object>();

        Outcome(ActionResult result) {
            this.result = result;
        }
    }

    private RunAction() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage: RunAction ActionClass [\"Name=value\" ...]");
            System.exit(2);
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals < 0) {
                System.err.println("Expected Name=value, got: " + args[i]);
                System.exit(2);
            }
            parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        Outcome outcome;
        try {
            outcome = run(args[0], parameters);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        System.out.println("Succeeded: " + outcome.result.isSucceeded());
        System.out.println("Description: " + outcome.result.getDescription());
        for (Map.Entry<String, Object> output : outcome.outputs.entrySet()) {
            System.out.println(output.getKey() + ": " + output.getValue());
        }
        System.exit(outcome.result.isSucceeded() ? 0 : 1);
    }

    /**
     * Runs the action as the agent does. Throws IllegalArgumentException when the class or a
     * parameter name is unknown, a value does not fit its field, or a required input has no value.
     */
    public static Outcome run(String actionClass, Map<String, String> parameters) {
        Action action;
        try {
            String className = actionClass.contains(".") ? actionClass : "com.mycompany.bugzilla." + actionClass;
            action = (Action) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load action " + actionClass + ": " + e, e);
        }
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        for (Field field : action.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ParameterDescriptor.class)) {
                field.setAccessible(true);
                fields.put(field.getAnnotation(ParameterDescriptor.class).name(), field);
            }
        }
        try {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                Field field = fields.get(parameter.getKey());
                if (field == null || !field.getAnnotation(ParameterDescriptor.class).in()) {
                    throw new IllegalArgumentException("Unknown parameter for " + actionClass + ": " + parameter.getKey());
                }
                field.set(action, convert(field, parameter.getValue()));
            }
            for (Map.Entry<String, Field> entry : fields.entrySet()) {
                ParameterDescriptor descriptor = entry.getValue().getAnnotation(ParameterDescriptor.class);
                Object value = entry.getValue().get(action);
                if (descriptor.in() && !descriptor.nullable() && (value == null || value.toString().isEmpty())) {
                    throw new IllegalArgumentException("Parameter " + entry.getKey() + " needs a value");
                }
            }
            Outcome outcome = new Outcome(action.execute());
            for (Map.Entry<String, Field> entry : fields.entrySet()) {
                if (entry.getValue().getAnnotation(ParameterDescriptor.class).out()) {
                    outcome.outputs.put(entry.getKey(), entry.getValue().get(action));
                }
            }
            return outcome;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Field field, String value) {
        if (field.getType() == Integer.class) {
            try {
                return value.isEmpty() ? null : Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number: " + value, e);
            }
        }
        if (field.getType() == Authentication.class) {
            try {
                return Authentication.valueOf(value.replaceFirst("^Authentication\\.", ""));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Not an authentication type: " + value, e);
            }
        }
        return value;
    }
}
