/*
 * Shared base for the API tests. Loading the class creates one temp data dir and starts one model
 * server process, and every subclass shares both. The Spring context is then pointed at that dir.
 * The helpers send requests with the desktop headers and read the token that the application
 * writes there. Answer wraps a response and parses its body as JSON each time tree is called.
 */
package dev.calsatix.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the application on a free port with a fresh data dir, beside the model stand-in, and calls
 * it as the desktop app does.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class LocalApiTestSupport {
  /**
   * Static fields initialize in order, so DATA_DIR and MODEL_URL exist before the Spring context
   * reads the data-dir property.
   */
  static final String MODEL_KEY = "sk-stand-in";
  static final Path DATA_DIR = dataDir();
  static final String MODEL_URL = startModelStandIn();
  private static final HttpClient HTTP =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  @LocalServerPort int port;
  @Autowired ObjectMapper json;

  @DynamicPropertySource
  static void settings(DynamicPropertyRegistry registry) {
    registry.add("calsatix.data-dir", DATA_DIR::toString);
  }

  record Answer(int status, HttpHeaders headers, String body, ObjectMapper json) {
    JsonNode tree() {
      try {
        return json.readTree(body);
      } catch (IOException failure) {
        throw new UncheckedIOException(failure);
      }
    }

    /**
     * Returns the code field of an error body; a body without one gives an empty string.
     */
    String code() {
      return tree().path("code").asText();
    }

    /** The ids of a listing that answered 200. */
    List<String> ids() {
      if (status != 200) throw new AssertionError(status + " " + body);
      // findValuesAsText gathers every id field at any depth, in document order, so nested objects
      // that have an id add entries too.
      return tree().findValuesAsText("id");
    }
  }

  /** The headers of the desktop app: origin, token and a JSON body. */
  Map<String, String> desktop() {
    // The map is mutable, so tests can drop or replace single headers.
    var headers = new HashMap<String, String>();
    headers.put("Origin", "tauri://localhost");
    headers.put("Authorization", "Bearer " + token());
    headers.put("Content-Type", "application/json");
    return headers;
  }

  /**
   * A null body sends no body. An IOException or an interruption is rethrown as an unchecked
   * exception.
   */
  Answer send(String method, String path, byte[] body, Map<String, String> headers) {
    var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
        .method(method, body == null
            ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
    headers.forEach(request::header);
    try {
      var response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
      return new Answer(response.statusCode(), response.headers(), response.body(), json);
    } catch (IOException failure) {
      throw new UncheckedIOException(failure);
    } catch (InterruptedException interrupted) {
      throw new IllegalStateException(interrupted);
    }
  }

  Answer get(String path) {
    return send("GET", path, null, desktop());
  }

  Answer post(String path, Object body) {
    return send("POST", path, bytes(body), desktop());
  }

  Answer put(String path, Object body) {
    return send("PUT", path, bytes(body), desktop());
  }

  Answer postSnapshot(String id, byte[] payload) {
    var headers = desktop();
    // Snapshot bodies are raw manifest bytes, so the JSON content type is replaced.
    headers.put("Content-Type", "application/octet-stream");
    return send("POST", "/v1/evidence/snapshots/" + id, payload, headers);
  }

  /** Imports the standard two-segment session under this path. */
  Manifests.Capture importSession(String sessionPath, String title) {
    var capture = Manifests.capture("codex", sessionPath, title, Manifests.SESSION);
    var receipt = postSnapshot(capture.id(), capture.payload());
    // A failed import throws with the response body, so any test that relies on the session stops
    // at once.
    if (receipt.status() != 200) throw new IllegalStateException(receipt.body());
    return capture;
  }

  /** Saves the stand-in as the review model and returns the saved settings. */
  JsonNode configureModel() {
    return put("/v1/review-model/config", Map.of(
        "baseUrl", MODEL_URL, "modelId", "stand-in", "keyAction", "replace", "apiKey", MODEL_KEY)).tree();
  }

  /**
   * The token is read afresh, as ASCII, from the file the application writes in the data dir.
   */
  String token() {
    try {
      return Files.readString(DATA_DIR.resolve("evidence/local-api.token"), StandardCharsets.US_ASCII);
    } catch (IOException failure) {
      throw new UncheckedIOException(failure);
    }
  }

  byte[] bytes(Object body) {
    try {
      return json.writeValueAsBytes(body);
    } catch (IOException failure) {
      throw new UncheckedIOException(failure);
    }
  }

  private static Path dataDir() {
    try {
      // toRealPath resolves symbolic links, so the application gets the canonical path of the new
      // dir.
      return Files.createTempDirectory("calsatix-test").toRealPath();
    } catch (IOException failure) {
      throw new UncheckedIOException(failure);
    }
  }

  /** Starts stubs/ModelServer.java on a free port with a key and a short pause between chunks. */
  private static String startModelStandIn() {
    var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    try {
      // Runs the source file directly with the current JDK's java launcher.
      var process = new ProcessBuilder(List.of(java, "stubs/ModelServer.java", "0", MODEL_KEY, "40"))
          .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // The shutdown hook ends the process when the test JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      // Blocks until the server prints its first line. That line must be MODEL_SERVER_READY
      // followed by the base URL the tests use.
      var ready = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
          .readLine();
      if (ready == null || !ready.startsWith("MODEL_SERVER_READY ")) {
        throw new IllegalStateException("Model stand-in did not start");
      }
      return ready.substring("MODEL_SERVER_READY ".length());
    } catch (IOException failure) {
      throw new UncheckedIOException(failure);
    }
  }
}
