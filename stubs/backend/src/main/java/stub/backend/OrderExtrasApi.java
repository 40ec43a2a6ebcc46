/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: getRequirements answers
 * the company's order requirements (child seat, pets …) from requirements.json; getDriverPhoto and
 * getCarPhoto draw a plain picture of the asked size, its shade made from the driver's or car's id.
 */
package stub.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

public class OrderExtrasApi {
    private final JsonObject requirements;

    public OrderExtrasApi() {
        try (Reader r = new InputStreamReader(OrderExtrasApi.class.getResourceAsStream("requirements.json"), StandardCharsets.UTF_8)) {
            requirements = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {"code", "descr", "data"}, null for another method. */
    public JsonObject answer(String method, Map<String, String> q) throws IOException {
        JsonObject data;
        switch (method) {
            case "getRequirements": data = requirements.deepCopy(); break;
            case "getDriverPhoto": data = photo(q.get("driver_id"), q); break;
            case "getCarPhoto": data = photo(q.get("car_id"), q); break;
            default: return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("descr", "OK");
        o.add("data", data);
        return o;
    }

    /** {"photo": base64 PNG}. */
    private static JsonObject photo(String id, Map<String, String> q) throws IOException {
        BufferedImage image = new BufferedImage(Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((Long.parseLong(id) * 37 % 360) / 360f, 0.4f, 0.8f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        JsonObject o = new JsonObject();
        o.addProperty("photo", Base64.getEncoder().encodeToString(png.toByteArray()));
        return o;
    }
}
