/*
 * Sends one screenshot to an OpenAI-compatible chat-completions endpoint and returns the note
 * object the model extracts from it. Config cleans up and checks the key, base URL and model,
 * entered directly or read from a two-column CSV, and fixes the endpoint URL once. recognize then
 * inlines the JPEG as a data URL, posts a JSON-mode request over an optional Network, and unwraps
 * choices[0].message.content. Every failure surfaces as an IOException, and ServiceError carries a
 * user-facing message chosen from the HTTP status or the service's error code.
 */
package cn.obrovan.y1;

import android.net.Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AiNoteClient {
    private static final String CHAT_PATH = "/chat/completions";
    static final String DEFAULT_MODEL = "qwen3.7-flash";

    /**
     * Holds settings that cannot change after construction; the constructor throws instead of
     * keeping an unusable endpoint. Any Config that exists therefore has a non-blank key with no
     * whitespace and an https URL with a host and no user info, query or fragment.
     */
    static final class Config {
        final String apiKey;
        final String baseUrl;
        final String model;
        final URL endpoint;

        Config(String apiKey, String baseUrl, String model) throws IOException {
            this.apiKey = apiKey.trim();
            this.baseUrl = baseUrl.trim().replaceAll("/+$", "");
            // A blank or whitespace-only model falls back to DEFAULT_MODEL.
            this.model = model.trim().isEmpty() ? DEFAULT_MODEL : model.trim();
            // (?s) lets the dot match line breaks, so a key with a space, tab or newline anywhere
            // inside it is rejected, not only at the ends that trim already removed.
            if (this.apiKey.isEmpty() || this.apiKey.matches("(?s).*\\s.*"))
                throw new IOException("请填写完整的 API Key");
            try {
                // Accepts either the base URL or the full endpoint; a value already ending in
                // CHAT_PATH is used as it is.
                String value = this.baseUrl.endsWith(CHAT_PATH) ? this.baseUrl : this.baseUrl + CHAT_PATH;
                endpoint = new URL(value);
            } catch (MalformedURLException error) {
                throw new IOException("请填写百炼控制台提供的 OpenAI 兼容地址");
            }
            String host = endpoint.getHost();
            if (!"https".equals(endpoint.getProtocol()) || host.isEmpty() || endpoint.getUserInfo() != null
                || endpoint.getQuery() != null || endpoint.getRef() != null)
                throw new IOException("请填写 HTTPS 格式的 OpenAI 兼容地址");
        }

        /**
         * Scans line by line and splits each line only at its first comma, so values may contain
         * commas. Keys match ignoring case, and the two rows may come in either order. It returns
         * as soon as both values are non-empty, with the model always DEFAULT_MODEL. A pair that
         * fails Config validation throws at once, and the scan does not go on to later rows.
         */
        static Config fromBailianCsv(InputStream raw) throws IOException {
            String apiKey = "", baseUrl = "";
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(raw, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A UTF-8 reader keeps a byte-order mark as U+FEFF, which would otherwise stop
                    // the first key from matching.
                    String[] pair = line.replace("\uFEFF", "").split(",", 2);
                    if (pair.length != 2) continue;
                    String key = unquote(pair[0]);
                    if ("apiKey".equalsIgnoreCase(key)) apiKey = unquote(pair[1]);
                    if ("openAiCompatible".equalsIgnoreCase(key)) baseUrl = unquote(pair[1]);
                    if (!apiKey.isEmpty() && !baseUrl.isEmpty())
                        return new Config(apiKey, baseUrl, DEFAULT_MODEL);
                }
            }
            // Reached only when the stream ends before both values were found.
            throw new IOException("这个 CSV 缺少百炼 API Key 或 OpenAI 兼容地址");
        }

        /**
         * Trims, removes one pair of surrounding double quotes and trims again, so ' "sk-1" '
         * becomes "sk-1". A lone quote character is left as it is, and quotes inside the value are
         * not unescaped.
         */
        private static String unquote(String value) {
            value = value.trim();
            return value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2
                ? value.substring(1, value.length() - 1).trim() : value;
        }
    }

    /**
     * Marks failures reported by the service itself, a non-200 status or truncated output, so
     * callers can tell them apart by type from network and parse errors.
     */
    static final class ServiceError extends IOException {
        ServiceError(String message) { super(message); }
    }

    /**
     * prompt becomes the system message, and the image plus a fixed instruction form the user
     * message. The JSON returned is the "note" member of the JSON the model wrote as its message
     * content. A JSONException propagates when the response or that content lacks the expected
     * shape.
     */
    static JSONObject recognize(Config config, Network network, String prompt, byte[] jpeg)
            throws IOException, JSONException {
        // The whole JPEG is inlined as base64, so the request body is roughly four thirds of the
        // image size.
        String url = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg);
        JSONArray content = new JSONArray()
            .put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject().put("url", url)))
            .put(new JSONObject().put("type", "text").put("text", "请按系统要求读取截图并输出 JSON。"));
        JSONArray messages = new JSONArray()
            .put(new JSONObject().put("role", "system").put("content", prompt))
            .put(new JSONObject().put("role", "user").put("content", content));
        JSONObject request = new JSONObject()
            .put("model", config.model)
            .put("messages", messages)
            .put("response_format", new JSONObject().put("type", "json_object"))
            .put("max_completion_tokens", 1500);
        // Thinking mode is switched off only for Qwen models on Alibaba Cloud endpoints.
        if (config.endpoint.getHost().endsWith(".aliyuncs.com") && config.model.startsWith("qwen"))
            request.put("enable_thinking", false);

        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        // A non-null Network binds the connection to that network; null uses the default route.
        HttpURLConnection connection = (HttpURLConnection) (network == null
            ? config.endpoint.openConnection() : network.openConnection(config.endpoint));
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(60_000);
            // Redirects are not followed, so a 3xx status ends as a ServiceError and the bearer
            // key is never sent to another URL.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + config.apiKey);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // Content-Length comes from the prepared bytes, so the connection streams the body
            // without buffering it again.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream sink = connection.getOutputStream()) { sink.write(body); }

            int status = connection.getResponseCode();
            // getErrorStream may return null; serviceError handles that.
            if (status != HttpURLConnection.HTTP_OK) throw new ServiceError(serviceError(status,
                connection.getErrorStream()));
            JSONObject response = new JSONObject(readText(connection.getInputStream()));
            JSONObject choice = response.getJSONArray("choices").getJSONObject(0);
            // A finish_reason of "length" means the token cap cut the output off, so the content
            // would be broken JSON; this is reported before any parsing.
            if ("length".equals(choice.optString("finish_reason")))
                throw new ServiceError("模型返回的内容不完整，请选取信息更集中的截图");
            String result = choice.getJSONObject("message").getString("content").trim();
            return new JSONObject(result).getJSONObject("note");
        } finally {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. There is no size limit.
     */
    static String readText(InputStream raw) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(raw, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) text.append(buffer, 0, count);
            return text.toString();
        }
    }

    /**
     * First tries to read the service's code from a nested "error" object or from the top-level
     * body. A body that is missing, unreadable or not JSON just leaves the code empty. Code checks
     * run before status checks, so a 403 carrying AccessDenied.Unpurchased gets the not-activated
     * message rather than the authentication one.
     */
    private static String serviceError(int status, InputStream rawError) {
        String code = "";
        if (rawError != null) try {
            JSONObject body = new JSONObject(readText(rawError));
            JSONObject error = body.optJSONObject("error");
            code = (error == null ? body : error).optString("code");
        } catch (IOException | JSONException ignored) {
        }
        if ("AccessDenied.Unpurchased".equals(code))
            return "百炼模型服务尚未开通，请在控制台开通后重试";
        if ("insufficient_quota".equals(code) || "Arrearage".equals(code) || status == 402)
            return "模型额度不足，请检查阿里云账户余额及模型用量";
        if (status == 401 || status == 403)
            return "接口认证失败，请核对 API Key、调用地址和业务空间权限";
        if (status == 404) return "找不到接口或模型，请核对调用地址和模型名称";
        if (status == 429) return "模型请求过于频繁，请稍后重试";
        if (status == 400)
            return "模型拒绝了请求，请核对模型是否支持图片输入和 JSON 输出";
        return "模型服务请求失败（HTTP " + status + "）";
    }
}
