/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: getRequirements answers
 * the company's order requirements (child seat, pets …) from requirements.json.
 */
package stub.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class RequirementsApi {
    private final JsonObject requirements;

    public RequirementsApi() {
        try (Reader r = new InputStreamReader(RequirementsApi.class.getResourceAsStream("requirements.json"), StandardCharsets.UTF_8)) {
            requirements = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {"code", "descr", "data": {"requirements": [...]}}, null for another method. */
    public JsonObject answer(String method) {
        if (!"getRequirements".equals(method)) return null;
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("descr", "OK");
        o.add("data", requirements.deepCopy());
        return o;
    }
}
