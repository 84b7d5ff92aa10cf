package com.garvozo.ignition.gateway.auth.oauth2;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;

/**
 * An <a href="https://www.rfc-editor.org/rfc/rfc6749.html">OAuth 2.0</a> scope.
 * The scope is space-delimited in its string form and stored as a list of tokens.
 */
public class OAuth2Scope implements Iterable<String>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Matches one or more characters from 0x21 to 0x7E, excluding the double quote (0x22) and
     * backslash (0x5C). The empty string does not match.
     */
    private static final Pattern NQCHAR_PATTERN = Pattern.compile("^[\\x21\\x23-\\x5B\\x5D-\\x7E]+$");

    private final ImmutableList<String> tokens;

    // Computed lazily on first use; the tokens never change
    private transient Boolean conforming;

    private OAuth2Scope(ImmutableList<String> tokens) {
        this.tokens = Objects.requireNonNull(tokens, "tokens cannot be null");
    }

    /**
     * Get the list of scope tokens.
     * @return the list of scope tokens
     */
    public ImmutableList<String> getTokens() {
        return tokens;
    }

    /**
     * Is this token conforming per
     * <a href="https://www.rfc-editor.org/rfc/rfc6749.html#section-3.3">section 3.3 of RFC 6749</a>?
     *
     * @param token a token
     * @return {@code true} if the token is not {@code null} and conforms to the requirements; {@code false} otherwise
     */
    public static boolean isConforming(String token) {
        // Checks a single token, so a token containing a space does not conform.
        return token != null && NQCHAR_PATTERN.matcher(token).matches();
    }

    /**
     * Does this Scope conform per
     * <a href="https://www.rfc-editor.org/rfc/rfc6749.html#section-3.3">section 3.3 of RFC 6749</a>?
     *
     * @return {@code true} if all tokens are conforming; {@code false} otherwise
     */
    public boolean isConforming() {
        if (this.conforming == null) {
            this.conforming = this.tokens.stream().allMatch(OAuth2Scope::isConforming);
        }
        return this.conforming;
    }

    /**
     * Create an OAuth2 Scope from an array of Java {@link String}s representing the tokens.
     *
     * @param tokens a (possibly empty) array of tokens
     * @return a Scope with the provided tokens
     */
    public static OAuth2Scope of(String... tokens) {
        // copyOf rejects null elements, so a null token throws instead of producing a Scope.
        ImmutableList<String> tokensCopy = ImmutableList.copyOf(tokens);
        return new OAuth2Scope(tokensCopy);
    }

    /**
     * Create an OAuth2 Scope from a {@link Iterable} of Java Strings representing the tokens.
     *
     * @param tokensIterable a (possibly empty) iterable of tokens
     * @return a Scope with the provided tokens
     */
    public static OAuth2Scope of(Iterable<String> tokensIterable) {
        ImmutableList.Builder<String> tokensBuilder = ImmutableList.<String>builder();
        // The builder rejects null elements, so a null token throws NullPointerException.
        tokensIterable.forEach(tokensBuilder::add);
        ImmutableList<String> tokens = tokensBuilder.build();
        return new OAuth2Scope(tokens);
    }

    /**
     * Convert the OAuth2 Scope into a space-delimited string.
     *
     * @return a space-delimited string of tokens
     */
    public String toSpaceDelimitedString() {
        return String.join(" ", this.tokens);
    }

    /**
     * Convert a space-delimited string of tokens into an OAuth2 Scope.
     *
     * @param str a string of space-delimited tokens
     * @return a Scope with the provided tokens
     */
    public static OAuth2Scope fromSpaceDelimitedString(String str) {
        // A leading space yields an empty first token: " a b" becomes ["", "a", "b"]. The empty
        // string yields [""], not an empty Scope. Trailing whitespace is dropped by split.
        String[] tokens = str.split("\\s+");
        return of(tokens);
    }

    /**
     * Convert the OAuth2 Scope into a {@link JsonArray}.
     *
     * @return an array of tokens
     */
    public JsonElement toJsonTree() {
        JsonArray jsonArray = new JsonArray(this.tokens.size());
        this.tokens.forEach(jsonArray::add);
        return jsonArray;
    }

    /**
     * Convert a {@link JsonArray} of tokens into an OAuth2 Scope.
     *
     * @param jsonElement a (possibly empty) {@link JsonArray} of tokens
     * @return a Scope with the provided tokens
     */
    public static OAuth2Scope fromJsonTree(JsonElement jsonElement) {
        // Throws if the element is not a JSON array or if any entry is not a primitive that can be
        // read as a string.
        JsonArray jsonArray = jsonElement.getAsJsonArray();
        ImmutableList.Builder<String> tokensBuilder = ImmutableList.<String>builder();
        for (JsonElement tokenJsonElement : jsonArray) {
            String token = tokenJsonElement.getAsString();
            tokensBuilder.add(token);
        }
        ImmutableList<String> tokens = tokensBuilder.build();
        return new OAuth2Scope(tokens);
    }

    @Override
    public @NonNull Iterator<String> iterator() {
        return this.tokens.iterator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OAuth2Scope that = (OAuth2Scope) o;
        // Token order matters: "a b" and "b a" are different Scopes.
        return Objects.equals(this.tokens, that.tokens);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.tokens);
    }

    @Override
    public String toString() {
        return "OAuth2Scope{" +
            "tokens=" +
            this.tokens +
            '}';
    }

}
