/*
 * Builds schema-version-2 manifests in memory and keeps the source text of each span beside them.
 * Every block becomes one span that covers its whole UTF-8 text and records its token count, byte
 * end and sha256. The manifest's inputTokens is the sum of those token counts. The capture id is
 * the sha256 of the serialized manifest.
 */
package dev.calsatix.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds reference-only review manifests (schema version 2) as the desktop app writes them. */
public final class Manifests {
  public static final int MATERIAL_LIMIT = 32000;
  private static final Encoding TOKENS =
      Encodings.newLazyEncodingRegistry().getEncoding(EncodingType.O200K_BASE);

  /** One whole message block: message index, label and text. */
  public record Block(int message, String label, String text) {}

  /** A manifest and the source texts of its spans by id. */
  public record Capture(ObjectNode manifest, Map<String, String> texts) {
    /**
     * The manifest is serialized on each call, so any edit made to it later changes both the
     * payload and the id.
     */
    public byte[] payload() {
      try {
        return new ObjectMapper().writeValueAsBytes(manifest);
      } catch (JsonProcessingException failure) {
        throw new IllegalStateException(failure);
      }
    }

    public String id() {
      return sha256(payload());
    }
  }

  /** A two-segment session: a task with a failed tool call, then its fix and a second task. */
  public static final List<List<Block>> SESSION = List.of(
      List.of(
          new Block(0, "selected · user · text", "Add a login page with a password field."),
          new Block(1, "selected · assistant · tool_use", "Bash\nnpm test"),
          new Block(2, "selected · user · tool_result · error", "1 test failed: login form missing")),
      List.of(
          new Block(3, "selected · assistant · text", "I fixed the form and the tests pass."),
          new Block(4, "selected · user · text", "Now add a logout button.")));

  private Manifests() {}

  public static Capture capture(String agent, String sessionPath, String title, List<List<Block>> segments) {
    var json = new ObjectMapper();
    var manifest = json.createObjectNode();
    var texts = new LinkedHashMap<String, String>();
    // Fields are serialized in the order they are put here, and that order feeds the capture id.
    manifest.put("schemaVersion", 2).put("agent", agent).put("sessionPath", sessionPath);
    manifest.putObject("historyScope").put("title", title).put("firstRound", 1).put("lastRound", 2);
    manifest.put("materialLimit", MATERIAL_LIMIT);
    int total = 0;
    ArrayNode parts = json.createArrayNode();
    for (var segment : segments) {
      ArrayNode part = parts.addArray();
      for (var block : segment) {
        // The byte length gives the span's end and the bytes give its hash. Tokens are counted on
        // the text with the o200k_base encoding, ignoring special tokens.
        byte[] bytes = block.text().getBytes(StandardCharsets.UTF_8);
        int tokens = TOKENS.countTokensOrdinary(block.text());
        // Ids use one-based message numbers and a fixed first block, so message 3 becomes M4.B1.
        String id = "M" + (block.message() + 1) + ".B1";
        part.addObject().put("id", id).put("msgId", "msg-" + (block.message() + 1)).put("blockId", "B1")
            .put("messageIndex", block.message()).put("blockIndex", 0).put("label", block.label())
            .put("start", 0).put("end", bytes.length).put("tokens", tokens).put("sha256", sha256(bytes));
        texts.put(id, block.text());
        total += tokens;
      }
    }
    // omittedBlocks is always 0 because every block is included.
    manifest.put("inputTokens", total).put("omittedBlocks", 0).set("segments", parts);
    return new Capture(manifest, texts);
  }

  /**
   * HexFormat.of() writes lowercase hex, which gives 64 characters for SHA-256.
   */
  public static String sha256(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException unavailable) {
      throw new IllegalStateException(unavailable);
    }
  }
}
