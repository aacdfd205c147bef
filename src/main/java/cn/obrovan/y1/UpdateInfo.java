/*
 * Fetches a small JSON update description over HTTPS on a given Network and compares its app and
 * firmware versions with the installed ones. Instances come only from `fetch`, which returns null
 * on any failure, so callers check for null before asking for updates or a reminder. Every
 * comparison goes through `isNewer`, which accepts "major.minor.patch" with an optional "-test.N"
 * suffix and treats anything else as not newer.
 */
package cn.obrovan.y1;

import android.net.Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateInfo {
    /**
     * Each number is limited to 9 digits so `Integer.parseInt` can never overflow an int
     * (999999999 is below 2147483647). Groups 1–3 are the numeric parts; group 4 is the test
     * number, which is null for a release.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})\\.(\\d{1,9})" +
            "(?:-test\\.(\\d{1,9}))?");

    final String url;
    private final String appVersion;
    private final String firmwareVersion;

    /**
     * A missing key throws `JSONException` and a non-HTTPS "updateUrl" throws `IOException`;
     * `fetch` turns both into null.
     */
    private UpdateInfo(JSONObject response) throws IOException, JSONException {
        appVersion = response.getString("appVersion");
        firmwareVersion = response.getString("firmwareVersion");
        url = httpsUrl(response.getString("updateUrl")).toString();
    }

    /**
     * Accepts only the https scheme with a non-empty host; a malformed string fails as
     * `MalformedURLException`, which is an `IOException`.
     */
    private static URL httpsUrl(String address) throws IOException {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()) {
            throw new IOException("Expected an HTTPS URL");
        }
        return url;
    }

    /**
     * Returns null on connection, read or parse failure, on a response of 4096 characters or more,
     * and on a bad address.
     */
    static UpdateInfo fetch(Network network, String address) {
        HttpsURLConnection connection = null;
        try {
            // The cast holds because `httpsUrl` has already required the https scheme.
            connection = (HttpsURLConnection) network.openConnection(httpsUrl(address));
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int offset = 0;
                // Responses that fill the whole buffer are rejected
                while (offset < buffer.length) {
                    // Each read appends at `offset`; reaching end of stream while space remains
                    // parses exactly the characters received.
                    int read = reader.read(buffer, offset, buffer.length - offset);
                    if (read == -1) {
                        return new UpdateInfo(new JSONObject(new String(buffer, 0, offset)));
                    }
                    offset += read;
                }
            }
            return null;
        } catch (IOException ignored) {
        } catch (JSONException ignored) {
        } finally {
            // Runs on every exit path, including the null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    boolean hasAppUpdate(String currentVersion) {
        return isNewer(appVersion, currentVersion);
    }

    boolean hasFirmwareUpdate(String currentVersion) {
        return isNewer(firmwareVersion, currentVersion);
    }

    /**
     * Gives one line per component that has a newer version, joined by a newline, and an empty
     * string when neither is newer.
     */
    String reminder(String currentAppVersion, String currentFirmwareVersion) {
        StringBuilder message = new StringBuilder();
        if (hasAppUpdate(currentAppVersion)) {
            message.append("手机 App　").append(currentAppVersion).append(" → ").append(appVersion);
        }
        if (hasFirmwareUpdate(currentFirmwareVersion)) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append("阅读器固件　").append(currentFirmwareVersion).append(" → ").append(firmwareVersion);
        }
        return message.toString();
    }

    /**
     * Examples: "1.2.0" over "1.1.9" is newer; "1.2.0" over "1.2.0-test.3" is newer;
     * "1.2.0-test.4" over "1.2.0-test.3" is newer; "1.2.0-test.4" over "1.2.0" is not. A null or
     * unmatched version is never newer.
     */
    static boolean isNewer(String available, String current) {
        if (current == null) {
            return false;
        }
        Matcher availableVersion = VERSION.matcher(available);
        Matcher currentVersion = VERSION.matcher(current);
        if (!availableVersion.matches() || !currentVersion.matches()) {
            return false;
        }
        for (int part = 1; part <= 3; part++) {
            int comparison = Integer.compare(Integer.parseInt(availableVersion.group(part)),
                    Integer.parseInt(currentVersion.group(part)));
            if (comparison != 0) {
                return comparison > 0;
            }
        }
        String availableTest = availableVersion.group(4);
        String currentTest = currentVersion.group(4);
        // With equal numbers, an installed release is never behind. An installed test build is
        // behind the release of the same number, or a higher test number.
        if (currentTest == null) {
            return false;
        }
        return availableTest == null || Integer.parseInt(availableTest) > Integer.parseInt(currentTest);
    }
}
