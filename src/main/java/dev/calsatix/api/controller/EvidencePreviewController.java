/*
 * Accepts evidence in two forms: a raw octet-stream snapshot addressed by id, or a JSON preview.
 * Both are answered with the service's EvidenceReceipt.
 */
package dev.calsatix.api.controller;

import dev.calsatix.api.dto.EvidencePreviewInput;
import dev.calsatix.api.dto.EvidenceReceipt;
import dev.calsatix.api.service.EvidenceCapture;
import dev.calsatix.api.service.EvidencePreviewService;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController final class EvidencePreviewController {
  private final EvidencePreviewService service;

  EvidencePreviewController(final EvidencePreviewService service) {
    this.service = service;
  }

  @PostMapping(path = "/v1/evidence/snapshots/{id}", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  EvidenceReceipt snapshot(@PathVariable final String id, final InputStream body) throws IOException {
    // Reads at most 128 MiB plus one byte of the snapshot body
    return service.importSnapshot(id, body.readNBytes(EvidenceCapture.MAX_SNAPSHOT_BYTES + 1));
  }

  @PostMapping(path = "/v1/evidence/previews", consumes = MediaType.APPLICATION_JSON_VALUE)
  EvidenceReceipt create(@RequestBody final EvidencePreviewInput input) {
    return service.importPreview(input);
  }
}
