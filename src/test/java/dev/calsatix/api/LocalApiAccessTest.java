package dev.calsatix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class LocalApiAccessTest extends LocalApiTestSupport {
  /**
   * Written in lowercase hex; the second test shows that its uppercase form is refused.
   */
  private static final String CHALLENGE = "0123456789abcdef0123456789abcdef";

  @Test
  void statusIsReadyAndAChallengeIsProvedWithoutTheToken() throws GeneralSecurityException {
    var status = get("/v1/runtime/status");
    assertEquals(200, status.status());
    assertEquals("{\"status\":\"READY\"}", status.body());

    var headers = desktop();
    headers.remove("Authorization");
    headers.put("X-CalsaTix-Challenge", CHALLENGE);
    var handshake = send("GET", "/v1/runtime/status", null, headers);
    var mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(HexFormat.of().parseHex(token()), "HmacSHA256"));
    // The expected proof is HMAC-SHA256 keyed with the hex-decoded token over the ASCII text
    // port:challenge, written as lowercase hex.
    var proof = HexFormat.of().formatHex(mac.doFinal((port + ":" + CHALLENGE).getBytes(StandardCharsets.US_ASCII)));
    assertEquals(200, handshake.status());
    assertEquals(proof, handshake.headers().firstValue("X-CalsaTix-Proof").orElseThrow());
    // The desktop webview reads the proof cross-origin, so it has to be exposed.
    assertEquals("X-CalsaTix-Proof", handshake.headers().firstValue("Access-Control-Expose-Headers").orElseThrow());
  }

  @Test
  void refusesAnotherOriginOrHostAndAMissingOrWrongToken() throws IOException {
    var otherOrigin = desktop();
    otherOrigin.put("Origin", "https://example.test");
    var refused = send("GET", "/v1/runtime/status", null, otherOrigin);
    assertEquals(403, refused.status());
    assertEquals("ORIGIN_OR_HOST_DENIED", refused.code());
    assertEquals("PLATFORM", refused.tree().path("category").asText());

    // The JDK HTTP client takes Host from the URI and does not let a caller set it. This request,
    // which names localhost as its host, is therefore written by hand on a socket.
    try (var socket = new Socket("127.0.0.1", port)) {
      socket.getOutputStream().write(("GET /v1/runtime/status HTTP/1.1\r\nHost: localhost:" + port
          + "\r\nOrigin: tauri://localhost\r\nAuthorization: Bearer " + token()
          + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      var answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
      assertTrue(answer.startsWith("HTTP/1.1 403"), answer);
    }

    var noToken = desktop();
    noToken.remove("Authorization");
    // A missing token and a wrong token of the right length both get 401, and the error code is
    // checked on the second.
    assertEquals(401, send("GET", "/v1/review-model/config", null, noToken).status());
    var wrongToken = desktop();
    wrongToken.put("Authorization", "Bearer " + "0".repeat(64));
    var denied = send("GET", "/v1/review-model/config", null, wrongToken);
    assertEquals(401, denied.status());
    assertEquals("DESKTOP_SESSION_REQUIRED", denied.code());

    // The challenge stands in for the token on the status route alone, and only when well formed.
    noToken.put("X-CalsaTix-Challenge", CHALLENGE);
    assertEquals(401, send("GET", "/v1/review-model/config", null, noToken).status());
    noToken.put("X-CalsaTix-Challenge", CHALLENGE.toUpperCase());
    assertEquals(401, send("GET", "/v1/runtime/status", null, noToken).status());
  }

  @Test
  void answersACorsPreflightWithoutTheToken() {
    // A preflight carries no Authorization header, yet it is answered 204 with the desktop origin
    // allowed.
    var preflight = desktop();
    preflight.remove("Authorization");
    preflight.put("Access-Control-Request-Method", "PUT");
    preflight.put("Access-Control-Request-Headers", "authorization,content-type");
    var answer = send("OPTIONS", "/v1/review-model/config", null, preflight);
    assertEquals(204, answer.status());
    assertEquals("tauri://localhost", answer.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
  }
}
