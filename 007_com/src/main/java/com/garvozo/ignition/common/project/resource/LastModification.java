/*
 * Records who last changed a resource and when, as a JSON attribute on the resource, together with
 * a hex signature attribute over the resource's content digest. update rebuilds the resource
 * twice: first it adds the modification record, then it signs that result and adds the signature.
 * verify recomputes the signature with the signature attribute removed and compares it to the
 * stored one. Timestamps go through one shared SimpleDateFormat, kept at second precision in UTC
 * and locked on every use.
 */
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;

public class LastModification
{
	/**
	 * SimpleDateFormat is not thread-safe, so each use below synchronizes on this instance. The
	 * pattern has no milliseconds, so a read-back timestamp is the written Date cut down to the
	 * whole second.
	 */
	private static final DateFormat ISO_8601_UTC_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static
	{
		// Without UTC the literal 'Z' suffix would be printed beside local time.
		ISO_8601_UTC_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Used only to convert LastModification objects through the adapter below.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(LastModification.class, new GsonAdapter())
			.setPrettyPrinting()
			.create();
	
	private static final String KEY_LAST_MODIFICATION = "lastModification";
	private static final String KEY_SIGNATURE = "lastModificationSignature";
	
	private final String actor;
	private final Date timestamp;
	
	private LastModification(String actor, Date timestamp)
	{
		this.actor = actor;
		this.timestamp = timestamp;
	}
	
	public String getActor()             { return actor; }
	public Date   getTimestamp()         { return timestamp; }
	public JsonElement toJson()          { return toJson(this); }
	
	public static LastModification fromJson(JsonElement json)
	{
		return GSON.fromJson(json, LastModification.class);
	}
	
	public static JsonElement toJson(LastModification lastModification)
	{
		return GSON.toJsonTree(lastModification);
	}
	
	public static Optional<LastModification> of(ProjectResource r)
	{
		// Empty when the resource has no lastModification attribute; a malformed attribute
		// surfaces as the adapter's JsonParseException.
		return r.getAttribute(KEY_LAST_MODIFICATION).map(LastModification::fromJson);
	}
	
	public static ProjectResource update(ProjectResource resource, String actor)
	{
		LastModification lastModification = new LastModification(actor, new Date());
		ProjectResource updated = ProjectResource.newBuilder()
				.copyFrom(resource)
				.putAttribute(KEY_LAST_MODIFICATION, lastModification.toJson())
				.build();
		// Signing updated rather than the input means the digest covers the new lastModification
		// attribute. Any older signature attribute copied along is removed inside
		// calculateSignature before hashing, so it never feeds into the new one.
		return ProjectResource.newBuilder()
				.copyFrom(updated)
				.putAttribute(KEY_SIGNATURE, calculateSignature(updated))
				.build();
	}
	
	public static boolean verify(ProjectResource resource)
	{
		JsonElement lastModification = resource.getAttributes().get(KEY_LAST_MODIFICATION);
		JsonElement signature = resource.getAttributes().get(KEY_SIGNATURE);
		
		// False when either attribute is missing, or when any signed content such as data, flags
		// or other attributes has changed since update.
		return lastModification != null &&
		       signature != null &&
		       Objects.equals(signature.getAsString(), calculateSignature(resource));
	}
	
	private static String calculateSignature(ProjectResource resource)
	{
		// Removes only the signature attribute, so a resource hashes the same before and after its
		// signature is attached, and lastModification stays part of the hash.
		ProjectResource withoutLastModification = ProjectResource.newBuilder()
				.copyFrom(resource)
				.removeAttribute(KEY_SIGNATURE)
				.build();
		// The content digest leaves out project name and path, so the signature still matches
		// after the resource changes location.
		final byte[] signature = ProjectResource.calculateContentDigest(withoutLastModification);
		return Hex.encodeHexString(signature);
	}
	
	private static final class GsonAdapter implements JsonSerializer<LastModification>, JsonDeserializer<LastModification>
	{
		@Override
		public JsonElement serialize(LastModification src, Type typeOfSrc, JsonSerializationContext context)
		{
			JsonObject obj = new JsonObject();
			obj.addProperty("actor", src.getActor());
			synchronized (ISO_8601_UTC_DATE_FORMAT)
			{
				obj.addProperty("timestamp", ISO_8601_UTC_DATE_FORMAT.format(src.getTimestamp()));
			}
			return obj;
		}
		
		@Override
		public LastModification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException
		{
			// Expects both actor and timestamp fields.
			JsonObject object = json.getAsJsonObject();
			
			String actor = object.get("actor").getAsString();
			String utc = object.get("timestamp").getAsString();
			Date timestamp;
			try
			{
				synchronized (ISO_8601_UTC_DATE_FORMAT)
				{
					timestamp = ISO_8601_UTC_DATE_FORMAT.parse(utc);
				}
			}
			catch (ParseException e)
			{
				// A bad timestamp string is reported as JsonParseException carrying the raw text.
				throw new JsonParseException("unable to parse utc timestamp: " + utc);
			}
			
			return new LastModification(actor, timestamp);
		}
	}
}
