/*
 * API metadata for the document, with the logo serialized under the "x-logo" key instead of its
 * field name.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.annotations.SerializedName;

public record InfoObject(
    String title,
    String summary,
    String description,
    String termsOfService,
    ContactObject contact,
    LicenseObject license,
    String version,
    @SerializedName("x-logo") LogoObject logoUrl
) {}
