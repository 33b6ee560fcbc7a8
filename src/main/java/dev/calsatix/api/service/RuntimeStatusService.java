/*
 * Reports READY only after a trivial database query succeeds; if the query fails, the exception
 * propagates instead.
 */
package dev.calsatix.api.service;

import dev.calsatix.api.dto.RuntimeStatus;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public final class RuntimeStatusService {
    private final JdbcTemplate jdbc;

    public RuntimeStatusService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public RuntimeStatus status() {
        jdbc.queryForObject("SELECT 1", Integer.class);
        return new RuntimeStatus("READY");
    }
}
