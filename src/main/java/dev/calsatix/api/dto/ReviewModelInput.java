/*
 * Validates a review model connection request in the constructor, so any instance has a checked
 * base URL, a stripped model id of 1 to 256 non-control characters, and a key action that agrees
 * with its key. Every rejection throws the same ApiFailure from invalid().
 */
package dev.calsatix.api.dto;

import dev.calsatix.api.exception.ApiFailure;

import java.net.URI;
import java.util.regex.Pattern;

public record ReviewModelInput(String baseUrl, String modelId, String keyAction, String apiKey) {
    private static final int MAX_URL_LENGTH = 2048;
    private static final int MAX_MODEL_ID_LENGTH = 256;
    private static final int MAX_API_KEY_LENGTH = 8_192;
    private static final Pattern IPV4_LOOPBACK =
            Pattern.compile("127(?:\\.(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])){3}");

    public ReviewModelInput(String baseUrl, String modelId, String keyAction, String apiKey) {
        baseUrl = validateUrl(baseUrl);
        modelId = modelId == null ? "" : modelId.strip();
        if (modelId.isEmpty() || modelId.length() > MAX_MODEL_ID_LENGTH
                || modelId.chars().anyMatch(Character::isISOControl)) throw invalid();
        validateCredentialChange(keyAction, apiKey);
        this.baseUrl = baseUrl;
        this.modelId = modelId;
        this.keyAction = keyAction;
        this.apiKey = apiKey;
    }

    public ReviewModelConfig config(boolean hasKey, long version) {
        return new ReviewModelConfig(baseUrl, modelId, hasKey, version);
    }

    private static String validateUrl(String value) {
        // Trailing slashes are cut, so a path ending /v1// ends /v1.
        String url = value == null ? "" : value.strip().replaceFirst("/+$", "");
        if (url.isEmpty() || url.length() > MAX_URL_LENGTH) throw invalid();
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException error) {
            throw invalid();
        }
        String host = uri.getHost();
        int port = uri.getPort();
        // getPort gives -1 when no port is written, which passes; the normalize check rejects
        // paths with . or .. segments.
        if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || port == 0 || port > 65_535 || !uri.normalize().equals(uri)) throw invalid();
        if ("https".equalsIgnoreCase(uri.getScheme())) return url;
        // Plain http is accepted only for loopback hosts.
        if ("http".equalsIgnoreCase(uri.getScheme()) && isLoopback(host)) return url;
        throw invalid();
    }

    private static boolean isLoopback(String host) {
        // URI.getHost keeps the brackets of IPv6 literals, hence the bracketed form.
        return "localhost".equalsIgnoreCase(host) || "[::1]".equals(host)
                || IPV4_LOOPBACK.matcher(host).matches();
    }

    private static void validateCredentialChange(String keyAction, String apiKey) {
        // replace needs a valid new key; keep and clear must come without one; any other action
        // fails.
        if ("replace".equals(keyAction)) {
            if (!isValidApiKey(apiKey)) throw invalid();
            return;
        }
        boolean keyUnchangedOrCleared = "keep".equals(keyAction) || "clear".equals(keyAction);
        if (!keyUnchangedOrCleared || apiKey != null) throw invalid();
    }

    public static boolean isValidApiKey(String apiKey) {
        // Printable ASCII only, codes 33 to 126, so spaces and control characters fail.
        return apiKey != null && !apiKey.isEmpty() && apiKey.length() <= MAX_API_KEY_LENGTH
                && apiKey.chars().allMatch(character -> character >= 33 && character <= 126);
    }

    public static ApiFailure invalid() {
        return ApiFailure.invalid("REVIEW_MODEL_INVALID_CONFIG", "Check the model connection fields");
    }

    @Override
    public String toString() {
        return "ReviewModelInput[redacted]";
    }
}
