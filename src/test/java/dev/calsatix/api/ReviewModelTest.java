/*
 * Checks the review-model settings. A save can keep, replace or clear the key, and the version
 * rises by one with each accepted save. Connection tests report failures as 502 and leave the
 * saved settings untouched.
 */
package dev.calsatix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReviewModelTest extends LocalApiTestSupport {

  @Test
  void savesSettingsWithTheKeyKeptReplacedOrCleared() {
    var saved = configureModel();
    long version = saved.path("version").asLong();
    assertTrue(saved.path("hasKey").asBoolean());
    assertEquals(saved, get("/v1/review-model/config").tree());

    // keep reuses the stored key with a new model id and raises the version by one.
    var kept = put("/v1/review-model/config", settings(MODEL_URL, "other-model", "keep", null)).tree();
    assertEquals("other-model", kept.path("modelId").asText());
    assertTrue(kept.path("hasKey").asBoolean());
    assertEquals(version + 1, kept.path("version").asLong());

    // A kept key is never sent to another server without being entered again.
    var moved = put("/v1/review-model/config", settings("https://models.example.test", "m", "keep", null));
    assertEquals(400, moved.status());
    assertEquals("REVIEW_MODEL_KEY_CONFIRMATION_REQUIRED", moved.code());
    // Plain http to this host is refused even when the key is cleared.
    var plainHttp = put("/v1/review-model/config", settings("http://models.example.test", "m", "clear", null));
    assertEquals("REVIEW_MODEL_INVALID_CONFIG", plainHttp.code());

    // The refused saves above did not count, so clearing brings the version to two above the first
    // save.
    var cleared = put("/v1/review-model/config", settings("https://models.example.test", "m", "clear", null)).tree();
    assertFalse(cleared.path("hasKey").asBoolean());
    assertEquals(version + 2, cleared.path("version").asLong());
    assertEquals(cleared, get("/v1/review-model/config").tree());
  }

  @Test
  void testsAConnectionWithoutSavingIt() throws IOException {
    var before = configureModel();
    var ok = post("/v1/review-model/test", settings(MODEL_URL, "stand-in", "keep", null));
    assertEquals(200, ok.status());
    assertEquals("{\"ok\":true}", ok.body());

    // replace with a wrong key makes the model server refuse the request, which comes back as a
    // 502 with the connection code.
    var wrongKey = post("/v1/review-model/test", settings(MODEL_URL, "stand-in", "replace", "sk-wrong"));
    assertEquals(502, wrongKey.status());
    assertEquals("REVIEW_MODEL_CONNECTION_FAILED", wrongKey.code());
    // Binding port 0 and then closing the socket leaves a port that nothing listens on, for the
    // unreachable case.
    int closedPort;
    try (var socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    var unreachable = post("/v1/review-model/test",
        settings("http://127.0.0.1:" + closedPort, "stand-in", "clear", null));
    assertEquals(502, unreachable.status());
    assertEquals("REVIEW_MODEL_CONNECTION_FAILED", unreachable.code());
    assertEquals(before, get("/v1/review-model/config").tree());
  }

  /**
   * A HashMap is used because Map.of refuses null values; apiKey is left out when it is null.
   */
  private static Map<String, Object> settings(String baseUrl, String modelId, String keyAction, String apiKey) {
    var settings = new HashMap<String, Object>(Map.of("baseUrl", baseUrl, "modelId", modelId, "keyAction", keyAction));
    if (apiKey != null) settings.put("apiKey", apiKey);
    return settings;
  }
}
