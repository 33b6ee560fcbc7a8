/*
 * Single-field record reporting a runtime status string.
 */
package dev.calsatix.api.dto;

public record RuntimeStatus(String status) {
}
