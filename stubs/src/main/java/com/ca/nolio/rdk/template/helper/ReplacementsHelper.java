package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OutputParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Working replacement for the REST kit: fills the ${Name} placeholders of a template, where Name
 * is a parameter's name. A null value becomes the empty string; an unknown name stays as written.
 */
public final class ReplacementsHelper {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

    private ReplacementsHelper() {
    }

    public static String replaceInputParameters(String template, List<InputParam> inputs) {
        Map<String, String> values = new HashMap<String, String>();
        for (InputParam input : inputs) {
            values.put(input.getName(), input.getValue());
        }
        return replace(template, values);
    }

    public static String replaceOutputParameters(String template, List<OutputParam> outputs) {
        Map<String, String> values = new HashMap<String, String>();
        for (OutputParam output : outputs) {
            values.put(output.getName(), output.getFilterValue());
        }
        return replace(template, values);
    }

    private static String replace(String template, Map<String, String> values) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = values.containsKey(name) ? values.get(name) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
