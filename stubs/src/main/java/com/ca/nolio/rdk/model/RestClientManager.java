package com.ca.nolio.rdk.model;

import com.ca.nolio.rdk.dto.Authentication;
import com.ca.nolio.rdk.dto.HttpMethod;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.exception.ActionException;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Working replacement for the REST kit: sends one HTTP request built from URL and body templates
 * and answers the response body.
 */
public class RestClientManager {

    /** Characters a URL holds as written; every other one is percent-encoded. */
    private static final String URL_CHARS = "-._~:/?[]@!$&'()*+,;=";

    /**
     * Fills the placeholders of urlTemplate and bodyTemplate from inputs and sends the request.
     * A status outside 2xx, or a failed connection, throws ActionException. The actions hand null
     * for requestParameters and headers, which add nothing.
     */
    public String restCall(HttpMethod method, Authentication authentication, List<InputParam> inputs,
            String urlTemplate, int timeoutSeconds, String charset, String contentType, String bodyTemplate,
            HashMap requestParameters, HashMap headers) throws ActionException {
        String url = encodeUrl(ReplacementsHelper.replaceInputParameters(urlTemplate, inputs));
        String body = ReplacementsHelper.replaceInputParameters(bodyTemplate, inputs);
        Charset bodyCharset = charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            String user = value(inputs, "user");
            if (authentication == Authentication.BASIC && StringUtils.isNotBlank(user)) {
                String login = user + ":" + StringUtils.defaultString(value(inputs, "password"));
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
            }
            if (!body.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType + "; charset=" + bodyCharset.name());
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(bodyCharset));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = in == null ? "" : read(in, bodyCharset);
            if (status < 200 || status > 299) {
                throw new ActionException("HTTP " + status + " from " + method + " " + url + ": " + response, null);
            }
            return response;
        } catch (IOException e) {
            throw new ActionException(e.toString(), e);
        }
    }

    private static String value(List<InputParam> inputs, String name) {
        for (InputParam input : inputs) {
            if (name.equals(input.getName())) {
                return input.getValue();
            }
        }
        return null;
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), charset);
    }

    /**
     * Percent-encodes what a URL cannot hold, such as spaces, and keeps the rest as written; a %
     * stays when two hex digits follow it.
     */
    private static String encodeUrl(String url) {
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            boolean escape = c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
            if (c < 128 && (Character.isLetterOrDigit(c) || URL_CHARS.indexOf(c) >= 0 || escape)) {
                encoded.append((char) c);
            } else {
                encoded.append(String.format("%%%02X", c));
            }
        }
        return encoded.toString();
    }

    private static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }
}
