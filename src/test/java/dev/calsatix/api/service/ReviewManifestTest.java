package dev.calsatix.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dev.calsatix.api.Manifests;
import dev.calsatix.api.exception.ApiFailure;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ReviewManifestTest {
  private final ObjectMapper json = new ObjectMapper();
  private final Manifests.Capture capture =
      Manifests.capture("codex", "/sessions/rules.jsonl", "Rules", Manifests.SESSION);

  @Test
  void refusesManifestsThatBreakTheirRules() {
    assertInvalid(manifest -> manifest.put("agent", "gemini"));
    assertInvalid(manifest -> manifest.put("unknown", 1));
    assertInvalid(manifest -> manifest.put("schemaVersion", 3));
    assertInvalid(manifest -> manifest.put("materialLimit", 10));
    assertInvalid(manifest -> manifest.put("inputTokens", manifest.path("inputTokens").asInt() - 1));
    assertInvalid(manifest -> span(manifest, 1, 0).put("id", "M1.B1"));
    assertInvalid(manifest -> span(manifest, 0, 1).put("id", "M3.B1"));
    assertInvalid(manifest -> span(manifest, 0, 0).put("sha256", span(manifest, 0, 0).path("sha256").asText().toUpperCase()));
    assertInvalid(manifest -> span(manifest, 0, 0).put("end", 0));
    // Without one selected primary span there is nothing to review.
    assertInvalid(manifest -> manifest.path("segments").forEach(segment -> segment.forEach(
        span -> ((ObjectNode) span).put("label", span.path("label").asText().replace("selected", "chosen")))));
    // Every segment needs a primary span of its own; prior context alone is not enough.
    assertInvalid(manifest -> {
      ArrayNode segment = (ArrayNode) manifest.path("segments").get(1);
      segment.removeAll();
      addSpan(manifest, 1, "P2.M1.B1", "context · user · text", "Earlier request");
    });
  }

  @Test
  void acceptsContextSpansOnlyUnderTheirAddresses() {
    var manifest = capture.manifest().deepCopy();
    addSpan(manifest, 1, "P2.M1.B1", "context · user · text", "Earlier request");
    addSpan(manifest, 1, "H2.1", "context · tool · trace", "ls -la").put("traceKey", "call-1").put("traceLine", 3);
    assertEquals(7, ReviewManifest.read(json, manifest).segments().stream().mapToInt(java.util.List::size).sum());

    assertInvalid(copy -> addSpan(copy, 1, "P2.M1.B1", "selected · user · text", "Earlier request"));
    assertInvalid(copy -> addSpan(copy, 1, "H1.1", "context · tool · trace", "ls").put("traceKey", "k").put("traceLine", 1));
    assertInvalid(copy -> addSpan(copy, 1, "H2.1", "context · tool · trace", "ls").put("traceKey", "k"));
  }

  @Test
  void plansTheSegmentsStillToReviewWithTheirExactMaterial() {
    var manifest = ReviewManifest.read(json, capture.manifest());
    var remaining = Map.of("M4.B1", capture.texts().get("M4.B1"), "M5.B1", capture.texts().get("M5.B1"));
    var plan = manifest.plan(1, remaining, true);
    assertNull(plan.parts().get(0).get(0).text());
    assertEquals(capture.texts().get("M5.B1"), plan.parts().get(1).get(1).text());
    assertEquals(capture.manifest().path("inputTokens").asInt(), plan.tokens());
    assertNull(manifest.plan(0, Map.of(), false).parts().get(1).get(0).text());

    assertMismatch(manifest, remaining);
    var extra = new HashMap<>(capture.texts());
    extra.put("M9.B1", "unused");
    assertMismatch(manifest, extra);
    var changed = new HashMap<>(capture.texts());
    changed.put("M2.B1", "Bash\nnpm tesT");
    assertMismatch(manifest, changed);
  }

  private void assertMismatch(ReviewManifest manifest, Map<String, String> texts) {
    var failure = assertThrows(ApiFailure.class, () -> manifest.plan(0, texts, true));
    assertEquals("REVIEW_MATERIAL_MISMATCH", failure.code());
  }

  private void assertInvalid(Consumer<ObjectNode> change) {
    var manifest = capture.manifest().deepCopy();
    change.accept(manifest);
    var failure = assertThrows(ApiFailure.class, () -> ReviewManifest.read(json, manifest), manifest::toString);
    assertEquals("REVIEW_INVALID_PLAN", failure.code());
  }

  private static ObjectNode span(ObjectNode manifest, int segment, int index) {
    return (ObjectNode) manifest.path("segments").get(segment).get(index);
  }

  private static ObjectNode addSpan(ObjectNode manifest, int segment, String id, String label, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    int tokens = EvidenceCapture.tokens(text);
    manifest.put("inputTokens", manifest.path("inputTokens").asInt() + tokens);
    var span = ((ArrayNode) manifest.path("segments").get(segment)).addObject().put("id", id).put("label", label)
        .put("messageIndex", 0).put("blockIndex", 0).put("start", 0).put("end", bytes.length)
        .put("tokens", tokens).put("sha256", EvidenceCapture.sha256(bytes));
    return id.startsWith("H") ? span : span.put("msgId", "msg-1");
  }
}
