/*
 * Holds the password policy for internal users: maximum age, minimum length, complexity, history
 * depth, two containment rules and a repeated-character limit. Every field is boxed so missing
 * values can arrive as null; the compact constructor replaces each null with the value its
 * @DefaultValue declares, and the no-argument constructor and DEFAULT build a fully defaulted
 * policy.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;

public record InternalAuthPropertiesResource(
    @DescriptionKey("InternalAuthPropertiesResource.PwdMaxAge.Desc")
    @DefaultValue("0")
    @Minimum("0")
    @NonSecret
    Integer passwordMaxAge,

    @DescriptionKey("InternalAuthPropertiesResource.PwdMinLength.Desc")
    @DefaultValue("8")
    @Minimum("1")
    @Maximum("20")
    @NonSecret
    Integer passwordMinLength,

    @DescriptionKey("InternalAuthPropertiesResource.PwdComplexity.Desc")
    @DefaultValue("3")
    @Minimum("1")
    @Maximum("4")
    @NonSecret
    Integer passwordComplexity,

    @DescriptionKey("InternalAuthPropertiesResource.PwdHistory.Desc")
    @DefaultValue("0")
    @Minimum("0")
    @Maximum("10")
    @NonSecret
    Integer passwordHistory,

    @DescriptionKey("InternalAuthPropertiesResource.PwdContainsPassword.Desc")
    @DefaultValue("true")
    @NonSecret
    Boolean passwordContainsPassword,

    @DescriptionKey("InternalAuthPropertiesResource.PwdContainsUserName.Desc")
    @DefaultValue("true")
    @NonSecret
    Boolean passwordContainsUserName,

    @DescriptionKey("InternalAuthPropertiesResource.PwdMaxRepeatedChars.Desc")
    @DefaultValue("3")
    @Minimum("0")
    @Maximum("10")
    @NonSecret
    Integer passwordMaxRepeatedChars
) {
    /**
     * Built through the no-argument constructor, so it holds max age 0, length 8, complexity 3,
     * history 0, both containment rules on and at most 3 repeated characters.
     */
    public static final InternalAuthPropertiesResource DEFAULT = new InternalAuthPropertiesResource();

    public InternalAuthPropertiesResource() {
        this(null, null, null, null, null, null, null);
    }

    public InternalAuthPropertiesResource {
        if (passwordMaxAge == null) passwordMaxAge = 0;
        if (passwordMinLength == null) passwordMinLength = 8;
        if (passwordComplexity == null) passwordComplexity = 3;
        if (passwordHistory == null) passwordHistory = 0;
        if (passwordContainsPassword == null) passwordContainsPassword = true;
        if (passwordContainsUserName == null) passwordContainsUserName = true;
        if (passwordMaxRepeatedChars == null) passwordMaxRepeatedChars = 3;
    }
}
