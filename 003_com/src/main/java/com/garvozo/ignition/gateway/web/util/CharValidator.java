package com.garvozo.ignition.gateway.web.util;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.validator.AbstractValidator;

/**
 *  This class is used to validate that a string is made up of an
 *  legal set of characters.
 */
public class CharValidator extends AbstractValidator<String>
{
    protected boolean strict = false;
    protected String allowed;

    /**
     * Shared strict instance; it has no allowed characters, so only the strict letter, digit and
     * underscore rule applies.
     */
    public static final CharValidator STRICT = new CharValidator(true);
    
    /**
     *  Construct a lenient validator. Every character must be a letter, digit,
     *  '.', '!', '_' or space.
     */
    public CharValidator()
    {
        this(false);
    }

    /**
     *  Construct a validator. If strict is true, the first character must be a letter,
     *  the rest letters, digits or '_'. If strict is false, every character may be a
     *  letter, digit, '.', '!', '_' or space.
     */
    public CharValidator(boolean strict)
    {
        this.strict = strict;
    }

    /**
     *  Pass in a set of optional characters that are valid.
     */
    public CharValidator(boolean strict, String allowed)
    {
        this.strict = strict;
        this.allowed = allowed;
    }

    /**
     * Null or empty input counts as valid. For "a_1" the first character is a letter and the rest
     * pass, so it is valid; "1a" fails on its first character.
     */
    public static boolean isStrictValidChars(String x)
    {
        boolean isValid = true;

        if (x != null && x.length() > 0)
        {
            char first = x.charAt(0);
            isValid = (Character.isLetter(first));

            // Every character must be a letter, digit or underscore
            for (int i = 0; i < x.length(); i++)
            {
                char c = x.charAt(i);
                if (!(Character.isLetterOrDigit(c) || c == '_'))
                    isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Null or empty input counts as valid; any character outside letters, digits, '.', '!', '_'
     * and space makes it invalid.
     */
    public static boolean isValidChars(String x)
    {
        boolean isValid = true;

        if (x != null)
        {
            // Every character must be a letter, digit, '.', '!', '_' or space
            for (int i = 0; i < x.length(); i++)
            {
                char c = x.charAt(i);
                if (!(Character.isLetterOrDigit(c) || c == '.' || c == '!' || c == '_' || c == ' '))
                    isValid = false;
            }
        }

        return isValid;
    }

    @Override
    protected void onValidate(IValidatable<String> validatable)
    {
        String value = validatable.getValue();

        // If we have a set of allowed characters, replace them with a valid letter before validation.
        if (allowed != null)
        {
            // Each allowed character becomes 'a' before checking, so it passes either rule, even
            // as the first character in strict mode. With allowed "-", "-x" is checked as "ax".
            for (int i = 0; i < allowed.length(); i++)
                value = value.replace(allowed.charAt(i), 'a');
        }
        
        // Only one rule runs, and only one error key is reported per value.
        if (strict)
        {
            if (!isStrictValidChars(value))
                error(validatable, "CharValidator.Strict");
        }
        else
        {
            if (!isValidChars(value))
                error(validatable, "CharValidator.Lenient");
        }
    }
}
