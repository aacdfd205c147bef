/*
 * Stand-in for the OpenAI-compatible model service (served by Https at https://localhost/v1):
 * POST /v1/chat/completions reads the screenshot from the request's data URL and writes a note
 * about what it sees: "unreadable" for an image of one flat shade, else a generic note with the
 * image's size, brightness and main colour. A key "error-<status>[-<code>]" answers that status
 * with {"error": {"code": <code>}}, so each of the app's service messages can be seen.
 */
package cn.obrovan.y1;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModelService {
 private ModelService() {}

 static void answer(HttpExchange exchange) throws IOException {
  try {reply(exchange);} catch (JSONException e) {Https.answer(exchange, 400, new byte[0]);}
 }

 private static void reply(HttpExchange exchange) throws IOException, JSONException {
  String key = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
  if (key.startsWith("error-")) {
   String[] parts = key.split("-", 3);
   Https.answer(exchange, Integer.parseInt(parts[1]), new JSONObject().put("error",
     new JSONObject().put("code", parts.length > 2 ? parts[2] : "")).toString().getBytes(StandardCharsets.UTF_8));
   return;
  }
  JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  String url = request.getJSONArray("messages").getJSONObject(1).getJSONArray("content").getJSONObject(0)
    .getJSONObject("image_url").getString("url");
  BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1))));
  String content = new JSONObject().put("note", note(image)).toString();
  Https.answer(exchange, 200, new JSONObject().put("choices", new JSONArray().put(new JSONObject()
    .put("finish_reason", "stop").put("message", new JSONObject().put("role", "assistant").put("content", content))))
    .toString().getBytes(StandardCharsets.UTF_8));
 }

 private static JSONObject note(BufferedImage image) throws JSONException {
  int width = image.getWidth(), height = image.getHeight(), darkest = 255, lightest = 0, dark = 0;
  long sum = 0, red = 0, green = 0, blue = 0;
  for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
   int rgb = image.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255, light = (r * 3 + g * 6 + b) / 10;
   darkest = Math.min(darkest, light); lightest = Math.max(lightest, light);
   sum += light; red += r; green += g; blue += b; if (light < 128) dark++;
  }
  long pixels = (long) width * height;
  if (lightest - darkest < 24) return new JSONObject().put("type", "unreadable").put("data", new JSONObject());
  return new JSONObject().put("type", "generic").put("data", new JSONObject()
    .put("title", "截图 " + width + "×" + height)
    .put("items", new JSONArray().put("平均亮度 " + sum * 100 / 255 / pixels + "%")
      .put("深色部分 " + dark * 100 / pixels + "%")
      .put(String.format("主色 #%02X%02X%02X", red / pixels, green / pixels, blue / pixels))));
 }
}
