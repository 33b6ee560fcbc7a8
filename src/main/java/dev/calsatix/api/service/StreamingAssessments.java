/*
 * Parses streamed model output incrementally and hands each object of the root object's
 * "assessments" array to the consumer as soon as it closes. Text deltas are fed to Jackson's
 * non-blocking byte parser. The tokens of each element are buffered and read into a tree that
 * rejects duplicate keys. Output whose first non-whitespace character is a backtick is ignored
 * entirely. Call add for each delta in order, then close.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.async.ByteArrayFeeder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import dev.calsatix.api.exception.ApiFailure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

final class StreamingAssessments implements AutoCloseable {
  private final ObjectMapper json;
  private final JsonParser parser;
  private final ByteArrayFeeder feeder;
  private final Consumer<JsonNode> onItem;
  /**
   * Parsing context of the assessments array while inside it; item buffers the element currently
   * being collected.
   */
  private JsonStreamContext array;
  private TokenBuffer item;
  private String pendingSurrogate = "";
  /**
   * Null until the first delta with non-whitespace text; whitespace-only deltas before that are
   * dropped.
   */
  private Boolean fenced;

  StreamingAssessments(ObjectMapper json, Consumer<JsonNode> onItem) {
    this.json = json;
    this.onItem = onItem;
    try {
      parser = json.getFactory().createNonBlockingByteArrayParser();
      feeder = (ByteArrayFeeder) parser.getNonBlockingInputFeeder();
    } catch (IOException unavailable) {
      throw new IllegalStateException("Cannot initialize streaming JSON parser", unavailable);
    }
  }

  void add(String delta) {
    // Output wrapped in a code fence is not streamed.
    if (fenced == null) {
      String first = delta.stripLeading();
      if (first.isEmpty()) return;
      fenced = first.charAt(0) == '`';
    }
    if (fenced) return;
    // Hold back a trailing high surrogate until its pair arrives.
    String text = pendingSurrogate + delta;
    int length = text.length();
    boolean incompletePair =
        length > 0 && Character.isHighSurrogate(text.charAt(length - 1));
    // A trailing high surrogate is held and prepended to the next delta so UTF-8 encoding never
    // sees it alone.
    pendingSurrogate = incompletePair ? text.substring(--length) : "";
    if (length == 0) return;
    byte[] bytes = text.substring(0, length).getBytes(StandardCharsets.UTF_8);
    try {
      feeder.feedInput(bytes, 0, bytes.length);
      for (JsonToken token; (token = parser.nextToken()) != JsonToken.NOT_AVAILABLE && token != null; ) {
        JsonStreamContext context = parser.getParsingContext();
        // Only an array that is a field of the root object named "assessments" qualifies; nested
        // arrays of that name are ignored.
        if (token == JsonToken.START_ARRAY
            && context.getParent().inObject()
            && context.getParent().getParent().inRoot()
            && "assessments".equals(parser.currentName())) {
          array = context;
        } else if (token == JsonToken.START_OBJECT && array != null && context.getParent() == array) {
          item = new TokenBuffer(json, false);
        }
        if (item != null) {
          item.copyCurrentEvent(parser);
          // After an element's END_OBJECT the parser context is back at the array, which marks the
          // element as complete.
          if (token == JsonToken.END_OBJECT && context == array) {
            try (JsonParser tree = item.asParser(json)) {
              onItem.accept(
                  json.reader()
                      .with(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY)
                      .readTree(tree));
            }
            item.close();
            item = null;
          }
        }
        if (token == JsonToken.END_ARRAY && array != null && context == array.getParent())
          array = null;
      }
    } catch (IOException failure) {
      throw ApiFailure.problem(
          502, "REVIEW_INVALID_OUTPUT", "Incomplete or invalid assessment JSON");
    }
  }

  @Override
  public void close() {
    try {
      parser.close();
      if (item != null) item.close();
    } catch (IOException failure) {
      throw new IllegalStateException("Cannot close streaming JSON parser", failure);
    }
  }
}
