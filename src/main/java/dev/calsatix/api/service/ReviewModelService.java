/*
 * Keeps one current model configuration row, with its stored API key, behind a version number.
 * save resolves the key from the input's keyAction, bumps the version and inserts or updates the
 * row inside a transaction. testConnection resolves a key the same way without storing anything,
 * then probes the endpoint. connection hands a preview the settings and decoded key only if the
 * version still matches the one it saw. Storage, decoding and version-overflow failures surface as
 * a 500 storage error.
 */
package dev.calsatix.api.service;

import dev.calsatix.api.client.OpenAiConnectionProbe;
import dev.calsatix.api.dto.ReviewModelConfig;
import dev.calsatix.api.dto.ReviewModelInput;
import dev.calsatix.api.exception.ApiFailure;
import dev.calsatix.api.mapper.ReviewModelMapper;
import dev.calsatix.api.mapper.ReviewModelRow;
import dev.calsatix.api.security.ReviewModelCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.model.ApiKey;
import org.springframework.ai.model.NoopApiKey;
import org.springframework.ai.model.SimpleApiKey;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionTemplate;

/** Transaction and credential boundary for the current model configuration. */
@Service
public class ReviewModelService {

    private static final Logger log = LoggerFactory.getLogger(ReviewModelService.class);

    private final ReviewModelMapper mapper;
    private final ReviewModelCredentials credentials;
    private final TransactionTemplate transactions;
    private final OpenAiConnectionProbe probe;

    public ReviewModelService(
            ReviewModelMapper mapper,
            ReviewModelCredentials credentials,
            TransactionTemplate transactions,
            OpenAiConnectionProbe probe) {
        this.mapper = mapper;
        this.credentials = credentials;
        this.transactions = transactions;
        this.probe = probe;
    }

    public ReviewModelConfig getConfig() {
        ReviewModelRow current = current();
        return current == null ? ReviewModelConfig.empty() : current.config();
    }

    /**
     * synchronized keeps concurrent saves in this instance from reading the same version.
     * incrementExact's ArithmeticException is mapped to the storage error together with
     * data-access failures.
     */
    public synchronized ReviewModelConfig save(ReviewModelInput input) {
        try {
            ReviewModelConfig saved = transactions.execute(status -> saveCurrent(input));
            log.info("REVIEW_MODEL_CONFIG_SAVED version={}", saved.version());
            return saved;
        } catch (DataAccessException | TransactionException | ArithmeticException failure) {
            throw storageFailure();
        }
    }

    private ReviewModelConfig saveCurrent(ReviewModelInput input) {
        ReviewModelRow current = current();
        checkDestination(current, input);
        // "replace" encodes the new key and "clear" stores none. Any other action keeps the stored
        // bytes unchanged, but only after existingKey has confirmed that they decode to a valid
        // key.
        byte[] key = switch (input.keyAction()) {
            case "replace" -> credentials.encode(input.apiKey());
            case "clear" -> null;
            default -> {
                existingKey(current);
                yield current == null ? null : current.storedKey();
            }
        };
        // The first row gets version 1, and each save adds one.
        long version = current == null
                ? 1
                : Math.incrementExact(current.version());
        // The config records only whether a key is present, not the key itself.
        ReviewModelConfig config = input.config(key != null, version);
        ReviewModelRow row = ReviewModelRow.from(config, key);
        if (current == null) {
            mapper.insert(row);
        } else {
            mapper.update(row);
        }
        return config;
    }

    public void testConnection(ReviewModelInput input) {
        // Only key resolution runs under the lock; the network probe runs after it is released.
        ApiKey key = keyForTest(input);
        probe.test(input.baseUrl(), input.modelId(), key);
    }

    private synchronized ApiKey keyForTest(ReviewModelInput input) {
        ReviewModelRow current = current();
        checkDestination(current, input);
        String key = switch (input.keyAction()) {
            case "replace" -> input.apiKey();
            case "clear" -> null;
            default -> existingKey(current);
        };
        return key == null ? new NoopApiKey() : new SimpleApiKey(key);
    }

    /** Consistent model settings and the one key captured to start a preview. */
    record Connection(ReviewModelConfig config, ApiKey key) {}

    synchronized Connection connection(long expectedVersion) {
        ReviewModelRow current = current();
        // A preview taken at version 4 fails with 409 once a save has moved the row to version 5,
        // or when the row no longer exists.
        if (current == null || current.version() != expectedVersion) {
            throw ApiFailure.problem(
                    409, "REVIEW_PREVIEW_STALE",
                    "Model settings changed; preview again");
        }
        String key = existingKey(current);
        return new Connection(
                current.config(),
                key == null ? new NoopApiKey() : new SimpleApiKey(key));
    }

    /**
     * Returns null when no key is stored. A key that fails to decode or fails the input key rules
     * becomes a storage error rather than being used.
     */
    private String existingKey(ReviewModelRow current) {
        if (current == null || current.storedKey() == null) {
            return null;
        }
        String key;
        try {
            key = credentials.decode(current.storedKey());
        } catch (IllegalArgumentException failure) {
            throw storageFailure();
        }
        if (!ReviewModelInput.isValidApiKey(key)) {
            throw storageFailure();
        }
        return key;
    }

    private ReviewModelRow current() {
        try {
            ReviewModelRow current = mapper.findCurrent();
            // A stored key that is not Base64 is treated as absent: the row is returned with a
            // null key, so the config shows no key and "keep" yields none.
            if (current == null || current.storedKey() == null
                    || credentials.isBase64(current.storedKey())) {
                return current;
            }
            return new ReviewModelRow(
                    current.baseUrl(), current.modelId(), current.version(), null);
        } catch (DataAccessException failure) {
            throw storageFailure();
        }
    }

    private static void checkDestination(ReviewModelRow current, ReviewModelInput input) {
        // Keeping a stored key is allowed only while the base URL is unchanged; switching
        // endpoints requires "replace" or "clear". The same rule applies to connection tests.
        if (current != null && current.storedKey() != null
                && "keep".equals(input.keyAction())
                && !current.baseUrl().equals(input.baseUrl())) {
            throw ApiFailure.invalid(
                    "REVIEW_MODEL_KEY_CONFIRMATION_REQUIRED",
                    "Confirm credentials for the new endpoint");
        }
    }

    private static ApiFailure storageFailure() {
        return ApiFailure.problem(
                500, "REVIEW_MODEL_STORAGE_ERROR",
                "Model settings storage is unavailable");
    }
}
