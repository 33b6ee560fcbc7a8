/*
 * Checks the snapshot import of reference manifests. A manifest posted under its sha256 id yields
 * a receipt, and both repeated imports and base64 previews return that same receipt. Bad digests,
 * oversized bodies, non-manifests and inconsistent manifests are each refused with their own
 * status and code.
 */
package dev.calsatix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EvidenceImportTest extends LocalApiTestSupport {

  @Test
  void importsAManifestOnceAndReusesItsReceipt() {
    var capture = Manifests.capture("claude", "/sessions/import.jsonl", "Import", Manifests.SESSION);
    var first = postSnapshot(capture.id(), capture.payload());
    assertEquals(200, first.status());
    assertEquals(capture.id(), first.tree().path("captureId").asText());
    assertEquals(capture.manifest().path("inputTokens").asInt(), first.tree().path("tokenCount").asInt());
    assertEquals(0, first.tree().path("missingLocations").size());

    // A second import of the same bytes and a JSON preview of them both answer with the first
    // receipt, byte for byte.
    assertEquals(first.body(), postSnapshot(capture.id(), capture.payload()).body());
    var preview = post("/v1/evidence/previews", Map.of(
        "captureId", capture.id(), "payloadBase64", Base64.getEncoder().encodeToString(capture.payload())));
    assertEquals(200, preview.status());
    assertEquals(first.body(), preview.body());
  }

  @Test
  void refusesABadDigestAnOversizedBodyAndWhatIsNoManifest() {
    var capture = Manifests.capture("codex", "/sessions/refused.jsonl", "Refused", Manifests.SESSION);
    var mismatch = postSnapshot("0".repeat(64), capture.payload());
    assertEquals(400, mismatch.status());
    assertEquals("CAPTURE_HASH_MISMATCH", mismatch.code());

    // The body is one byte over 16 MiB, and its id is its true digest, so the size alone causes
    // the 413.
    byte[] oversized = new byte[16 * 1024 * 1024 + 1];
    var tooLarge = post("/v1/evidence/previews", Map.of(
        "captureId", Manifests.sha256(oversized), "payloadBase64", Base64.getEncoder().encodeToString(oversized)));
    assertEquals(413, tooLarge.status());
    assertEquals("CAPTURE_TOO_LARGE", tooLarge.code());

    assertRefused("{\"schemaVersion\":1}", 409, "REVIEW_REFERENCE_MANIFEST_REQUIRED");
    assertRefused("not json", 400, "INVALID_CAPTURE");
    // The syntax is valid, but the repeated schemaVersion key still makes this INVALID_CAPTURE.
    assertRefused("{\"schemaVersion\":2,\"agent\":\"codex\",\"schemaVersion\":2}", 400, "INVALID_CAPTURE");
    // Raising inputTokens by one breaks its match with the sum of the span token counts. The
    // payload is serialized again from the changed node.
    capture.manifest().put("inputTokens", capture.manifest().path("inputTokens").asInt() + 1);
    assertRefused(new String(capture.payload(), StandardCharsets.UTF_8), 400, "REVIEW_INVALID_PLAN");
  }

  private void assertRefused(String body, int status, String code) {
    byte[] payload = body.getBytes(StandardCharsets.UTF_8);
    var answer = postSnapshot(Manifests.sha256(payload), payload);
    assertEquals(status, answer.status(), body);
    assertEquals(code, answer.code(), body);
  }
}
