/*
 * Validates string input against a fixed character set. Lenient mode allows letters, digits, '.',
 * '!', '_' and space. Strict mode allows only letters, digits and '_', and the first character
 * must be a letter. Before either check, each character in the optional allowed string is replaced
 * with 'a', so those characters pass.
 */
package com.garvozo.ignition.gateway.web.util;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.validator.AbstractValidator;

public class CharValidator extends AbstractValidator<String> {
    public static final CharValidator STRICT = new CharValidator(true);
    /**
     * @param x  the string to test
     * @return   boolean
     */
    public static boolean isStrictValidChars(String x) {
        // Null or empty input counts as valid. Otherwise the first character must be a letter:
        // "9ab" fails, and "a b" fails because of the space.
        boolean isValid = true;
        
        if (x!=null && x.length()>0){
        	char first = x.charAt(0);
        	isValid = Character.isLetter(first);
        	for (int i=0;i<x.length();i++){
                char c = x.charAt(i);
                if (!( Character.isLetterOrDigit(c) || c=='_' )){
                    isValid = false;    
                }
            }	
        }
        return isValid;
    }

    /**
     * Null counts as valid. "a b.c!" passes here, although it would fail the strict check.
     */
    public static boolean isValidChars(String x) {
        boolean isValid = true;
        
        if (x!=null ){
        	for (int i=0;i<x.length();i++){
                char c = x.charAt(i);
                if (!( Character.isLetterOrDigit(c) || c=='.' || c=='!' || c=='_' || c==' ')){
                    isValid = false;    
                }
            }
        }
        return isValid;
    }    
    
    protected boolean strict = false;
    protected String allowed;
    
    public CharValidator(){
        this(false);
    }
    
    public CharValidator(boolean strict) {
        this.strict = strict;
    }

    public CharValidator(boolean strict, String allowed) {
        this.strict = strict;
        this.allowed = allowed;
    }
    
    @Override
    protected void onValidate(IValidatable<String> validatable) {
        String value = validatable.getValue();
        
        if (allowed!=null){
            for (int i=0;i<allowed.length();i++){
                // Replacing with 'a' also satisfies the strict first-letter rule. For example,
                // with allowed "-", the value "-x" becomes "ax" and passes.
                value = value.replace(allowed.charAt(i), 'a');
            }
        }
        
        if (strict){
            if (!isStrictValidChars(value)){
                error(validatable, "CharValidator.Strict");
            }
        }else {
            if (!isValidChars(value)){
                error(validatable, "CharValidator.Lenient");
            }
        }   
    }

}
