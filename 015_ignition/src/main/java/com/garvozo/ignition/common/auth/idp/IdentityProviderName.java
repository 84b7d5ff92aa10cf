/*
 * Wraps an identity provider name and derives a sanitized form, lazily and only once, in which
 * every character other than a letter, digit or underscore becomes an underscore. Equality,
 * hashing and ordering all use the lowercased sanitized form, while toString returns the sanitized
 * form with its case kept.
 */
package com.garvozo.ignition.common.auth.idp;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A data object that holds an SSO Profile Name while ensuring that the name meets all sanitization requirements.
 */
@Deprecated(since = "8.3.0")
public class IdentityProviderName implements Comparable<IdentityProviderName> {

  /**
   * The first character may not be a digit, so its allowed set is narrower than that of the
   * remaining characters.
   */
  private final static Pattern NAME_BAD_FIRST_CHAR = Pattern.compile("[^A-Za-z_]");
  private final static Pattern NAME_BAD_REMAINING_CHARS = Pattern.compile("[^A-Za-z0-9_]");

  private final String name;
  private final Supplier<String> sanitized;
  private final Supplier<String> lower;

  private IdentityProviderName(String name) {
    this.name = Objects.requireNonNull(name, "name cannot be null");
    sanitized = Suppliers.memoize(this::sanitize);
    // Lower is built on top of the sanitized supplier, so each is computed at most once, on first
    // use.
    lower = Suppliers.memoize(Suppliers.compose(StringUtils::lowerCase, sanitized));
  }

  public String getName() {
    return name;
  }

  /**
   * Example: "9a-b" becomes "_a_b", and an empty name is returned unchanged.
   */
  private String sanitize() {
    if (name.isEmpty()) {
      return name;
    }

    var firstChar = name.substring(0, 1);
    firstChar = RegExUtils.replaceAll(firstChar, NAME_BAD_FIRST_CHAR, "_");

    if (name.length() < 2) {
      return firstChar;
    }

    var remaining = name.substring(1);
    remaining = RegExUtils.replaceAll(remaining, NAME_BAD_REMAINING_CHARS, "_");
    return firstChar + remaining;
  }

  public static IdentityProviderName of(String name) {
    return new IdentityProviderName(name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    var that = (IdentityProviderName) o;

    // Names that are equal after sanitizing and lowercasing match each other, so "a-b" equals
    // "A_B".
    return Objects.equals(lower.get(), that.lower.get());
  }

  @Override
  public int hashCode() {
    return Objects.hash(lower.get());
  }

  @Override
  public String toString() {
    return sanitized.get();
  }

  @Override
  public int compareTo(IdentityProviderName that) {
    var thisLower = lower.get();
    var thatLower = that.lower.get();

    return StringUtils.compareIgnoreCase(thisLower, thatLower);
  }

}
