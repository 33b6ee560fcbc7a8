/*
 * Exercises the benchmark endpoints end to end. It saves a comparison of two imported sessions,
 * pages through the newest-first listing, and checks that conflicting or inconsistent comparisons
 * are refused. It also reads and replaces the judgments stored under a comparison's review path.
 * Each comparison is built from captures imported in the same test, so its sides carry titles,
 * paths and digests that the server already holds.
 */
package dev.calsatix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BenchmarkTest extends LocalApiTestSupport {

  @Test
  void savesComparisonsOnceAndListsThemNewestFirst() {
    var baseline = importSession("/bench/" + UUID.randomUUID() + ".jsonl", "Baseline run");
    var candidate = importSession("/bench/" + UUID.randomUUID() + ".jsonl", "Candidate run");
    var first = comparison(baseline, candidate);
    var saved = post("/api/benchmarks", first);
    assertEquals(200, saved.status(), saved.body());
    // Posting the identical comparison again returns the same body, so a repeated save is not an
    // error.
    assertEquals(saved.body(), post("/api/benchmarks", first).body());
    var second = comparison(candidate, baseline);
    assertEquals(200, post("/api/benchmarks", second).status());

    // The second comparison was saved last, so it heads the listing, and offset=1&limit=1 then
    // yields the first.
    assertEquals(List.of(second.get("id").toString()), get("/api/benchmarks?limit=1").ids());
    assertEquals(List.of(first.get("id").toString()), get("/api/benchmarks?offset=1&limit=1").ids());
    // Only the first two ids are compared, because benchmarks saved by other tests in the same
    // data dir may follow them.
    assertEquals(List.of(second.get("id").toString(), first.get("id").toString()),
        get("/api/benchmarks").ids().subList(0, 2));

    // Reusing an id with any changed field, here metricsVersion going from 1 to 2, is a 409 rather
    // than an overwrite.
    var changed = new HashMap<>(first);
    changed.put("metricsVersion", 2);
    var conflict = post("/api/benchmarks", changed);
    assertEquals(409, conflict.status());
    assertEquals("BENCHMARK_CONFLICT", conflict.code());
    // Each side must match its imported manifest, and the two sides must be different sessions.
    var retitled = comparison(baseline, candidate);
    retitled.put("candidate", side(candidate, "Another title"));
    assertEquals("BENCHMARK_INVALID_SELECTION", post("/api/benchmarks", retitled).code());
    assertEquals("BENCHMARK_INVALID_SELECTION", post("/api/benchmarks", comparison(baseline, baseline)).code());
    assertEquals(400, get("/api/benchmarks?limit=31").status());
  }

  @Test
  void readsAndSavesJudgments() {
    var comparison = comparison(
        importSession("/bench/" + UUID.randomUUID() + ".jsonl", "Baseline run"),
        importSession("/bench/" + UUID.randomUUID() + ".jsonl", "Candidate run"));
    post("/api/benchmarks", comparison);
    String path = "/api/benchmarks/" + comparison.get("id") + "/review";
    // A comparison with no saved review reads back as automatic comparability with no judgments.
    assertEquals("{\"comparability\":\"automatic\",\"judgments\":{}}", get(path).body());

    // Judgments are keyed by side and task id, and taskPairs maps a baseline task to a candidate
    // task; an empty string is accepted as a partner.
    var review = Map.of("comparability", "comparable",
        "judgments", Map.of("baseline:T1.1", "avoidable", "candidate:T1.1", "reasonable"),
        "taskPairs", Map.of("T1.1", "T1.1", "T2.1", ""));
    var saved = put(path, review);
    assertEquals(200, saved.status(), saved.body());
    // The bodies are compared as JSON trees, so the key order of the stored body does not matter.
    assertEquals(json.valueToTree(review), get(path).tree());

    var unknownVerdict = put(path, Map.of("comparability", "comparable", "judgments", Map.of("baseline:T1.1", "great")));
    assertEquals("BENCHMARK_INVALID_SELECTION", unknownVerdict.code());
    // Two tasks paired with the same partner are refused, and after both refused writes the stored
    // review is still the first one.
    var sharedPartner = put(path, Map.of("comparability", "comparable", "judgments", Map.of(),
        "taskPairs", Map.of("T1.1", "T1.2", "T2.1", "T1.2")));
    assertEquals("BENCHMARK_INVALID_SELECTION", sharedPartner.code());
    assertEquals(json.valueToTree(review), get(path).tree());
    var missing = get("/api/benchmarks/" + UUID.randomUUID() + "/review");
    assertEquals(404, missing.status());
    assertEquals("BENCHMARK_NOT_FOUND", missing.code());
  }

  private static HashMap<String, Object> comparison(Manifests.Capture baseline, Manifests.Capture candidate) {
    var comparison = new HashMap<String, Object>();
    comparison.put("id", UUID.randomUUID());
    comparison.put("baseline", side(baseline, baseline.manifest().path("historyScope").path("title").asText()));
    comparison.put("candidate", side(candidate, candidate.manifest().path("historyScope").path("title").asText()));
    comparison.put("modelVersion", 1);
    comparison.put("promptVersion", "v1-0123456789abcdef");
    comparison.put("metricsVersion", 1);
    return comparison;
  }

  /**
   * Both digest and captureId hold the capture's sha256 id. requestId is a name-based UUID of the
   * payload bytes, so the same capture always yields the same value. Rounds 1 to 2 match the
   * historyScope that Manifests writes.
   */
  private static Map<String, Object> side(Manifests.Capture capture, String title) {
    return Map.of("agent", "codex", "path", capture.manifest().path("sessionPath").asText(), "title", title,
        "firstRound", 1, "lastRound", 2, "digest", capture.id(), "captureId", capture.id(),
        "requestId", UUID.nameUUIDFromBytes(capture.payload()));
  }
}
