/*
 * Stores evidence captures and their receipts, keyed by capture identifier. Both import paths
 * build an EvidenceCapture, which checks size and digest, then persist runs a find-or-insert in
 * one transaction: a stored receipt is decoded and reused, otherwise the capture is inspected and
 * its bytes and receipt are inserted. Each import logs byte size, token and missing counts and
 * elapsed time, marked as reused or persisted.
 */
package dev.calsatix.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.calsatix.api.dto.EvidencePreviewInput;
import dev.calsatix.api.dto.EvidenceReceipt;
import dev.calsatix.api.exception.ApiFailure;
import dev.calsatix.api.mapper.EvidenceMapper;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/** Persists evidence previews together with their receipts. */
@Service
public final class EvidencePreviewService {
  private static final Logger log = LoggerFactory.getLogger(EvidencePreviewService.class);

  private final EvidenceMapper mapper;
  private final ObjectMapper json;
  private final TransactionTemplate transactions;

  public EvidencePreviewService(
      EvidenceMapper mapper, ObjectMapper json, TransactionTemplate transactions) {
    this.mapper = mapper;
    this.json = json;
    this.transactions = transactions;
  }

  /** Imports a legacy preview, rejecting payloads above the legacy size limit. */
  public EvidenceReceipt importPreview(EvidencePreviewInput input) {
    // The legacy path caps payloads at 16 MiB before EvidenceCapture applies its 128 MiB cap; a
    // null payload passes here and is rejected by the capture constructor.
    if (input.payload() != null && input.payload().length > EvidenceCapture.MAX_PAYLOAD_BYTES) {
      throw ApiFailure.tooLarge("CAPTURE_TOO_LARGE", "Legacy preview exceeds limit");
    }
    return importSnapshot(input.captureId(), input.payload());
  }

  /** Stores a capture payload together with its receipt, reusing an existing receipt. */
  public EvidenceReceipt importSnapshot(String captureId, byte[] bytes) {
    // Timing starts before the capture is built, so the logged elapsed time includes hashing and
    // validation.
    long start = System.nanoTime();
    EvidenceCapture capture = new EvidenceCapture(captureId, bytes);
    return persist(capture, start);
  }

  private record Saved(EvidenceReceipt receipt, boolean reused) {}

  /**
   * synchronized also serializes concurrent persists through this service instance, on top of the
   * transaction.
   */
  private synchronized EvidenceReceipt persist(EvidenceCapture capture, long start) {
    // Lookup and insert run in one transaction so no caller sees a check-then-write gap.
    Saved saved = transactions.execute(status -> findOrInsert(capture));
    EvidenceReceipt receipt = saved.receipt();
    log.info(
        "{} bytes={} tokenCount={} missingCount={} elapsedMillis={}",
        saved.reused() ? "EVIDENCE_REUSED" : "EVIDENCE_PERSISTED",
        capture.payload().length,
        receipt.tokenCount(),
        receipt.missingLocations().size(),
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    return receipt;
  }

  /**
   * Reused receipts skip inspect, so a stored capture is not parsed or tokenized again.
   */
  private Saved findOrInsert(EvidenceCapture capture) {
    String existing = mapper.findReceipt(capture.captureId());
    try {
      if (existing != null) {
        EvidenceReceipt receipt = json.readValue(existing, EvidenceReceipt.class);
        // A stored receipt naming another capture fails the transaction instead of being returned.
        if (!capture.captureId().equals(receipt.captureId())) {
          throw new IllegalStateException("STORED_RECEIPT_INVALID");
        }
        return new Saved(receipt, true);
      }
      // inspect runs before insert, so a payload that is not a valid manifest is never stored.
      EvidenceReceipt receipt = capture.inspect(json);
      mapper.insert(capture.captureId(), capture.payload(), json.writeValueAsString(receipt));
      return new Saved(receipt, false);
    } catch (JsonProcessingException failure) {
      throw new IllegalStateException("EVIDENCE_RECEIPT_JSON_INVALID", failure);
    }
  }
}
