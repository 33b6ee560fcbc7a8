/*
 * Wraps an uploaded evidence payload whose identifier must be the SHA-256 hex digest of its bytes,
 * rejecting null, oversized or mismatched input at construction. inspect parses the bytes as one
 * strict JSON object, accepts only a review manifest, and returns a receipt with the manifest's
 * input token count and no missing locations. tokens offers o200k_base token counting to code in
 * this package.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

import dev.calsatix.api.dto.EvidenceReceipt;
import dev.calsatix.api.exception.ApiFailure;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * A size-checked JSON payload whose identifier must equal the SHA-256 digest of its bytes; the
 * backend recomputes the digest and rejects any mismatch.
 */
public record EvidenceCapture(String captureId, byte[] payload) {
  /** Maximum size of a legacy preview payload. */
  public static final int MAX_PAYLOAD_BYTES = 16 * 1024 * 1024;

  /**
   * 128 MiB (134,217,728 bytes), enforced by the constructor on every capture; legacy previews are
   * held to the smaller MAX_PAYLOAD_BYTES by EvidencePreviewService.
   */
  public static final int MAX_SNAPSHOT_BYTES = 128 * 1024 * 1024;

  /**
   * The lazy registry loads the o200k_base encoding only when first requested.
   */
  private static final Encoding ENCODING =
      Encodings.newLazyEncodingRegistry().getEncoding(EncodingType.O200K_BASE);

  public EvidenceCapture {
    if (payload == null) throw invalid();
    if (payload.length > MAX_SNAPSHOT_BYTES) throw tooLarge();
    // Size is checked before hashing so oversized payloads are never digested; a null captureId
    // never equals the digest and fails here too.
    if (!sha256(payload).equals(captureId)) {
      throw ApiFailure.invalid(
          "CAPTURE_HASH_MISMATCH", "Capture digest does not match the payload");
    }
  }

  /**
   * Counts tokens of plain text without special-token handling.
   */
  static int tokens(String text) {
    return ENCODING.countTokensOrdinary(text);
  }

  /**
   * Validates the reference-only manifest and returns its input token count.
   */
  public EvidenceReceipt inspect(ObjectMapper json) {
    JsonNode capture = readJson(json);
    if (!ReviewManifest.isManifest(capture)) {
      // A non-manifest object with integer schemaVersion 1 gets a 409 asking for a reference-only
      // manifest; anything else is a plain invalid capture.
      if (capture.path("schemaVersion").isInt() && capture.path("schemaVersion").intValue() == 1) {
        throw ApiFailure.problem(
            409, "REVIEW_REFERENCE_MANIFEST_REQUIRED", "Submit a reference-only review manifest");
      }
      throw invalid();
    }
    ReviewManifest manifest = ReviewManifest.read(json, capture);
    return new EvidenceReceipt(captureId, manifest.inputTokens(), List.of());
  }

  JsonNode readJson(ObjectMapper json) {
    // Copying the factory keeps the raised limit local to this parse instead of changing the
    // shared ObjectMapper.
    JsonFactory factory = json.getFactory().copy();
    // A single JSON string may be as long as the largest allowed payload, so Jackson's default
    // string-length limit does not reject large captures.
    factory.setStreamReadConstraints(
        factory
            .streamReadConstraints()
            .rebuild()
            .maxStringLength(MAX_SNAPSHOT_BYTES)
            .build());
    try (JsonParser parser = factory.createParser(payload)) {
      JsonNode result =
          json.reader()
              .with(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY)
              .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
              .readTree(parser);
      // readTree can yield null for empty input; that and any non-object root are invalid.
      if (result == null || !result.isObject()) throw invalid();
      return result;
    } catch (IOException error) {
      throw invalid();
    }
  }

  static String sha256(byte[] bytes) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
      // HexFormat.of() emits lowercase, giving 64 characters that BenchmarkService's digest
      // pattern accepts.
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA256_UNAVAILABLE", error);
    }
  }

  private static ApiFailure invalid() {
    return ApiFailure.invalid("INVALID_CAPTURE", "Malformed or unsupported evidence preview");
  }

  private static ApiFailure tooLarge() {
    return ApiFailure.tooLarge("CAPTURE_TOO_LARGE", "Evidence preview exceeds the local import limit");
  }
}
