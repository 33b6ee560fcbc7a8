package dev.calsatix.api.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.cors.DefaultCorsProcessor;
import org.springframework.web.filter.OncePerRequestFilter;

/** Authenticates the loopback backend at the HTTP boundary. */
@Component
final class LocalApiAuthFilter extends OncePerRequestFilter {
	private static final Logger log = LoggerFactory.getLogger(LocalApiAuthFilter.class);
	private static final String DESKTOP_ORIGIN = "tauri://localhost";
	private static final String CHALLENGE_HEADER = "X-CalsaTix-Challenge";
	private static final String PROOF_HEADER = "X-CalsaTix-Proof";
	private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{64}");
	private static final Pattern CHALLENGE = Pattern.compile("[0-9a-f]{32}");
	/**
	 * Holds the whole expected Authorization value, the "Bearer " prefix plus the token, as bytes
	 * for constant-time comparison.
	 */
	private final byte[] bearer;
	private final SecretKeySpec proofKey;
	private final CorsConfiguration cors = new CorsConfiguration();
	private final DefaultCorsProcessor corsProcessor = new DefaultCorsProcessor();

	/**
	 * Both secrets come from one token: the header bytes are used as-is, and the HMAC key is the
	 * 64 hex characters decoded into 32 raw bytes.
	 */
	LocalApiAuthFilter(
			@Value("${calsatix.data-dir}") String dataRoot,
			@Value("${server.address}") String listenAddress) throws IOException {
		if (!"127.0.0.1".equals(listenAddress))
			throw new IllegalArgumentException("Local API requires the IPv4 loopback address");
		var token = readOrCreateToken(dataRoot);
		bearer = ("Bearer " + token).getBytes(StandardCharsets.US_ASCII);
		proofKey = new SecretKeySpec(HexFormat.of().parseHex(token), "HmacSHA256");
		cors.setAllowedOrigins(List.of(DESKTOP_ORIGIN));
		cors.setAllowedMethods(List.of("GET", "POST", "PUT"));
		cors.setAllowedHeaders(List.of(
				"Authorization",
				"Content-Type",
				"Last-Event-ID",
				"Idempotency-Key",
				CHALLENGE_HEADER));
		cors.setExposedHeaders(List.of(PROOF_HEADER));
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("X-Content-Type-Options", "nosniff");
		var host = "127.0.0.1:" + request.getLocalPort();
		if (!host.equals(singleHeader(request, "Host"))
				|| !DESKTOP_ORIGIN.equals(singleHeader(request, "Origin"))) {
			deny(response, 403, "ORIGIN_OR_HOST_DENIED");
			return;
		}
		if (!corsProcessor.processRequest(cors, request, response)) return;
		// A preflight that passed CORS is answered with 204 before the token check, since browsers
		// send preflights without Authorization.
		if (CorsUtils.isPreFlightRequest(request)) {
			response.setStatus(204);
			return;
		}

		var challenge = singleHeader(request, CHALLENGE_HEADER);
		// Only GET /v1/runtime/status with a well-formed challenge skips the bearer check. A
		// malformed challenge on that path still needs the token.
		var handshake = "GET".equals(request.getMethod())
				&& "/v1/runtime/status".equals(request.getRequestURI())
				&& challenge != null
				&& CHALLENGE.matcher(challenge).matches();
		if (handshake) {
			response.setHeader(PROOF_HEADER, signChallenge(request.getLocalPort(), challenge));
		} else {
			var auth = singleHeader(request, "Authorization");
			// MessageDigest.isEqual compares the bytes in constant time, so the comparison does
			// not reveal how much of the token matched.
			if (auth == null || !MessageDigest.isEqual(bearer, auth.getBytes(StandardCharsets.UTF_8))) {
				deny(response, 401, "DESKTOP_SESSION_REQUIRED");
				return;
			}
		}
		chain.doFilter(request, response);
	}

	/**
	 * Signs the text "port:challenge", so a proof made for one port does not match another. The
	 * hex output is 64 characters.
	 */
	private String signChallenge(int localPort, String challenge) {
		try {
			var mac = Mac.getInstance("HmacSHA256");
			mac.init(proofKey);
			var message = localPort + ":" + challenge;
			return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)));
		} catch (GeneralSecurityException error) {
			throw new IllegalStateException("Local API authentication is unavailable", error);
		}
	}

	/**
	 * Returns null both when the header is absent and when it is repeated, so a duplicated Host,
	 * Origin or Authorization header is denied.
	 */
	private static String singleHeader(HttpServletRequest request, String name) {
		var values = request.getHeaders(name);
		if (!values.hasMoreElements()) return null;
		var value = values.nextElement();
		return values.hasMoreElements() ? null : value;
	}

	private static void deny(HttpServletResponse response, int status, String code) throws IOException {
		log.warn("LOCAL_API_REQUEST_REJECTED code={}", code);
		response.setStatus(status);
		response.setContentType("application/json");
		response.getWriter().write("{\"code\":\"" + code
				+ "\",\"category\":\"PLATFORM\",\"message\":\"Local API access denied\"}");
	}

	/**
	 * Rejects a data root that is relative, not normalized, a symbolic link, or that holds a
	 * semicolon or control character. The token then lives in its evidence subdirectory.
	 */
	private static String readOrCreateToken(String dataRoot) throws IOException {
		var root = Path.of(dataRoot);
		if (!root.isAbsolute() || !root.normalize().equals(root) || dataRoot.contains(";")
				|| dataRoot.codePoints().anyMatch(Character::isISOControl) || Files.isSymbolicLink(root))
			throw new IllegalArgumentException("Invalid application data directory");
		var directory = root.resolve("evidence");
		if (Files.isSymbolicLink(directory)) throw new IOException("Local API requires a private data directory");
		var directoryMode = PosixFilePermissions.fromString("rwx------");
		var fileMode = PosixFilePermissions.fromString("rw-------");
		// On POSIX the directory and token file get owner-only modes. Elsewhere the store must
		// support ACLs, and no explicit attributes are passed.
		var posix = Files.getFileAttributeView(root, PosixFileAttributeView.class) != null;
		final FileAttribute<?>[] tokenAttributes;
		if (posix) {
			Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(directoryMode));
			tokenAttributes = new FileAttribute<?>[] { PosixFilePermissions.asFileAttribute(fileMode) };
		} else {
			Files.createDirectories(directory);
			if (!Files.getFileStore(directory).supportsFileAttributeView(AclFileAttributeView.class))
				throw new IOException("Local API requires a data directory with file access controls");
			tokenAttributes = new FileAttribute<?>[0];
		}
		// Off POSIX, the directory's real path must equal root's real path plus evidence, so a
		// link that resolves elsewhere falls through to the final error.
		if (Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
				&& (posix
						|| directory.toRealPath().equals(root.toRealPath().resolve("evidence")))) {
			// Applied on every start, because createDirectories leaves an existing directory's
			// mode unchanged.
			if (posix) Files.setPosixFilePermissions(directory, directoryMode);
			var file = directory.resolve("local-api.token");
			if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) publishToken(file, tokenAttributes);
			var attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			// The file must be a regular file of exactly 64 bytes, owned by the directory's owner,
			// and on POSIX exactly rw-------.
			if (!attributes.isRegularFile() || attributes.size() != 64
					|| !Files.getOwner(file, LinkOption.NOFOLLOW_LINKS).equals(Files.getOwner(directory, LinkOption.NOFOLLOW_LINKS))
					|| (posix && !Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS).equals(fileMode)))
				throw new IOException("Invalid local API credential permissions");
			try (var stream = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
				// Reading up to 65 bytes means that content longer than 64 fails the pattern
				// rather than being silently truncated.
				var token = new String(stream.readNBytes(65), StandardCharsets.US_ASCII);
				if (!TOKEN.matcher(token).matches()) throw new IOException("Invalid local API credential");
				return token;
			}
		}
		throw new IOException("Local API requires a private data directory");
	}

	/**
	 * Writes 32 random bytes as 64 hex characters into a temporary file, then hard-links it to the
	 * final name, so readers see either a complete token or none. If another process links first,
	 * its token is kept. The temporary name is removed in every case.
	 */
	private static void publishToken(Path file, FileAttribute<?>[] attributes) throws IOException {
		var temporary = Files.createTempFile(file.getParent(), "local-api-", ".tmp", attributes);
		try {
			var random = new byte[32];
			new SecureRandom().nextBytes(random);
			Files.writeString(temporary, HexFormat.of().formatHex(random), StandardCharsets.US_ASCII);
			try {
				Files.createLink(file, temporary);
			} catch (FileAlreadyExistsException ignored) {
			}
		} finally {
			Files.deleteIfExists(temporary);
		}
	}
}
