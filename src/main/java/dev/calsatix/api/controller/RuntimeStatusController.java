/*
 * Serves GET /v1/runtime/status with no request input, returning the RuntimeStatus computed by the
 * injected RuntimeStatusService as the JSON response body.
 */
package dev.calsatix.api.controller;

import dev.calsatix.api.dto.RuntimeStatus;
import dev.calsatix.api.service.RuntimeStatusService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
final class RuntimeStatusController {
  private final RuntimeStatusService service;

  RuntimeStatusController(final RuntimeStatusService service) {
    this.service = service;
  }

  @GetMapping("/v1/runtime/status")
  RuntimeStatus status() {
    return service.status();
  }
}
