/*
 * Verifies that the gateway runs on an EC2 instance whose identity document lists a given
 * Marketplace product code, and supplies the account and instance IDs for display. The constructor
 * reads the instance identity document and its signature once from the instance metadata service.
 * It keeps the parsed map, the raw bytes and the signature text. verifyLicense then runs three
 * checks in order: the RSA signature over the raw bytes, using a region-selected public key from
 * the nested AwsPublicCert cache; a fresh metadata call; and the product codes in the stored
 * document. The first failing check ends it with false.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

import static java.util.Map.entry;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

import software.amazon.awssdk.core.document.Document;
import software.amazon.awssdk.core.document.internal.NullDocument;
import software.amazon.awssdk.imds.Ec2MetadataClient;
import software.amazon.awssdk.imds.Ec2MetadataResponse;

public final class AwsProxy implements CloudProxy {

	private static final LoggerEx log = new LoggerEx.Builder().build("gateway.LicenseManager.AwsProxy");

	/**
	 * Product code that must appear in the document's marketplaceProductCodes list for
	 * matchMarketplaceCodes to pass.
	 */
	private static final String PRODUCT_CODE = "YOUR_AWS_MARKETPLACE_PRODUCT_CODE";
	private static final String INSTANCE_ID_ENDPOINT = "/latest/meta-data/instance-id";
	/**
	 * The signature endpoint serves a base64 signature that verifySignature checks against the
	 * exact text returned by this document endpoint.
	 */
	private static final String DOCUMENT_ENDPOINT = "/latest/dynamic/instance-identity/document";
	private static final String SIGNATURE_ENDPOINT = "/latest/dynamic/instance-identity/signature";
	private static final CloudPlatform cloudPlatform = CloudPlatform.AWS;

	private final Map<String, Document> instanceMetadata;
	/**
	 * Exact UTF-8 bytes of the document text as served. The signature is checked over these
	 * because re-serializing the parsed map could change spacing or key order and make
	 * verification fail.
	 */
	private final byte[] instanceMetadataBytes;
	private final String instanceMetadataSignature;
	private final String accountId;
	private final String instanceId;

	/**
	 * Both metadata reads share one client, which try-with-resources closes afterward. Any failure
	 * is rethrown as RuntimeException, including a missing accountId or instanceId key, which
	 * reaches stringValue as null. So the proxy cannot be built where the metadata service does
	 * not answer.
	 */
	public AwsProxy() {
		try (Ec2MetadataClient client = Ec2MetadataClient.create()) {
			Ec2MetadataResponse resp = client.get(DOCUMENT_ENDPOINT);
			instanceMetadata = resp.asDocument().asMap();
			instanceMetadataBytes = resp.asString().getBytes(StandardCharsets.UTF_8);
			instanceMetadataSignature = client.get(SIGNATURE_ENDPOINT).asString();
			accountId = stringValue(instanceMetadata.get("accountId"));
			instanceId = stringValue(instanceMetadata.get("instanceId"));
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving AWS instance metadata/signature", e);
		}
	}

	/**
	 * String documents are unwrapped; other kinds fall back to toString, so a numeric value still
	 * yields text.
	 */
	private static String stringValue(Document docValue) {
		return docValue.isString() ? docValue.asString() : docValue.toString();
	}

	@Override
	public boolean verifyLicense() {
		if (!verifySignature()) {
			log.error("AWS Instance Identity Document could not be verified.");
			return false;
		}
		if (!detectEc2Instance()) {
			log.error("AWS instance environment could not be verified.");
			return false;
		}
		if (!matchMarketplaceCodes()) {
			log.error("AWS Marketplace codes could not be verified.");
			return false;
		}
		log.debug("Verified AWS cloud license.");
		return true;
	}

	private boolean verifySignature() {
		try {
			// The MIME decoder ignores line separators and other non-alphabet characters in the
			// signature text, where the basic decoder would throw.
			byte[] signature = Base64.getMimeDecoder().decode(instanceMetadataSignature);
			Signature sig = Signature.getInstance("SHA256withRSA");
			// The key is chosen by the document's own region field: eu-south-2 selects the
			// EUROPE_S key, and us-east-1 falls through to DEFAULT. A missing region, a key that
			// cannot be built or a malformed signature throws, and the catch turns that into
			// false.
			sig.initVerify(AwsPublicCert.get(instanceMetadata.get("region").asString()));
			sig.update(instanceMetadataBytes);
			return sig.verify(signature);
		} catch (Exception e) {
			log.error("Error verifying AWS document signature", e);
			return false;
		}
	}

	/**
	 * Static, so it can run without a constructed proxy. It opens its own client and returns true
	 * when the instance-id path answers with a non-null value. Failures log at debug level and
	 * return false.
	 */
	public static boolean detectEc2Instance() {
		try (Ec2MetadataClient client = Ec2MetadataClient.create()) {
			String instanceId = client.get(INSTANCE_ID_ENDPOINT).asString();
			return instanceId != null;
		} catch (Exception ex) {
			log.debug("Could not reach EC2 IMDS endpoint", ex);
			return false;
		}
	}

	private boolean matchMarketplaceCodes() {
		final List<String> marketplaceProductCodesList;
		try {
			// A NullDocument yields an empty list, so no code can match. A missing key, a non-list
			// value or a non-string element throws inside the try instead, and the catch returns
			// false.
			var marketplaceProductCodes = instanceMetadata.get( "marketplaceProductCodes");
			if (marketplaceProductCodes instanceof NullDocument) {
				marketplaceProductCodesList = List.of();
				log.debug("No marketplace product codes found.");
			} else {
				marketplaceProductCodesList = marketplaceProductCodes.asList().stream()
					.map(Document::asString)
					.map(String::toLowerCase)
					.toList();
			}
		} catch (Exception e) {
			log.error("Error retrieving AWS marketplace codes", e);
			return false;
		}
		return marketplaceProductCodesList.contains(PRODUCT_CODE);
	}

	@Override
	public void contributeEnvironmentDetails(@NonNull Map<String, String> details) {
		details.put(BundleUtil.i18n("cloud.aws.accountId"), accountId);
		details.put(BundleUtil.i18n("cloud.aws.instanceId"), instanceId);
	}

	@Override
	public CloudPlatform getCloudPlatform() {
		return cloudPlatform;
	}

	// RSA public key for verifying AWS instance identity document signature
	private static class AwsPublicCert {
		// Note: EnumMap is not thread safe.
		private static final EnumMap<RegionKey, PublicKey> CACHE = new EnumMap<>(RegionKey.class);

		/**
		 * Fallback used by get when keyStrings holds no entry for the resolved RegionKey.
		 */
		private static final String DEFAULT_KEY =
				"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHvRjf/" +
				"0kStpJ248khtIaN8qkDN3tkw4VjvA9nvPl2anJO+eIBUqPfQG09kZlwpWpmy" +
				"O8bGB2RWqWxCwuB/dcnIob6w420k9WY5C0IIGtDRNauN3kuvGXkw3HEnF0EjY" +
				"r0pcyWUvByWY4KswZV42X7Y7XSS13hOIcL6NLA+H94/QIDAQAB";

		/**
		 * Returns the PublicKey for the given region, or the default public key if region is unknown.
		 * Caches the public key for future use.
		 */
		public static PublicKey get(String region) {
			// computeIfAbsent builds each region's key once. When decoding or key generation
			// fails, the function returns null; that stores no entry, so the caller gets null and
			// the next call for that region tries again.
			return CACHE.computeIfAbsent(RegionKey.from(region), regionKey -> {
				try {
					KeyFactory factory = KeyFactory.getInstance("RSA");
					// Each entry is a base64 X.509 SubjectPublicKeyInfo encoding. It is read with
					// the basic decoder, so it must contain no line breaks.
					byte[] decodedKey = Base64.getDecoder().decode(keyStrings.getOrDefault(regionKey, DEFAULT_KEY));
					X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
					return factory.generatePublic(keySpec);
				} catch (Exception e) {
					log.errorf("Error computing Public Key for region %s", region);
					return null;
				}
			});
		}

		/**
		 * Groups region codes that share one signing key. DEFAULT lists no codes, so the loop in
		 * from never matches it and returns it only as the fallback.
		 */
		private enum RegionKey {
			MIDDLE_EAST_B("me-south-1"),
			MIDDLE_EAST_UAE("me-central-1"),
			AFRICA_CT("af-south-1"),
			EUROPE_Z("eu-central-2"),
			EUROPE_M("eu-south-1"),
			EUROPE_S("eu-south-2"),
			ASIA_PACIFIC_H("ap-south-2"),
			ASIA_PACIFIC_J("ap-southeast-3"),
			ASIA_PACIFIC_ME("ap-southeast-4"),
			ASIA_PACIFIC_TH("ap-southeast-7"),
			ASIA_PACIFIC_HK("ap-east-1"),
			GOV("us-gov-east-1", "us-gov-west-1"),
			DEFAULT;

			private final List<String> regionCodes;

			RegionKey(String... regionCodes) {
				this.regionCodes = Arrays.asList(regionCodes);
			}

			private static RegionKey from(String regionCode) {
				// Lowercasing makes lookup case-insensitive: US-GOV-WEST-1 becomes us-gov-west-1
				// and maps to GOV, while any unlisted code returns DEFAULT. A null region throws
				// here.
				var code = regionCode.toLowerCase();
				for (var key : values()) {
					if (key.regionCodes.contains(code)) {
						return key;
					}
				}
				return DEFAULT;
			}
		}

		// Region-specific RSA keys; any other region uses the default key.
		@SuppressWarnings("SpellCheckingInspection")
		private static final Map<RegionKey, String> keyStrings = Map.ofEntries(
				entry(RegionKey.MIDDLE_EAST_B,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC1TQg02RJyHqF9UhGKqupNQVdGZaWO" +
						"ctyp6Dq3ggBOfPU8EuDF+fvBc3egJgAproHgT0JOx5um9voP3eLVsnMsS2kJXKvNQwdR" +
						"pl3oUZGUYBnkYHtXj1ndU1ANCPD/0AU+0oFHj5v5ADUhVPj+7O7tTTZfr8p8otMFFK8O" +
						"/8CGUwIDAQAB"),
				entry(RegionKey.MIDDLE_EAST_UAE,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDcaTgW/KyA6zyruJQrYy00a6wqLA7e" +
						"eUzk3bMiTkLsTeDQfrkaZMfBAjGaaOymRo1C3qzE4rIenmahvUplu9ZmLwL1idWXMRX2" +
						"RlSvIt+d2SeoKOKQWoc2UOFZMHYxDue7zkyk1CIRaBukTeY13/RIrlc6X61zJ5BBtZXl" +
						"HwayjQIDAQAB"),
				entry(RegionKey.AFRICA_CT,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDFd571nUzVtke3rPyRkYfvs3jh0C0E" +
						"MzzG72boyUNjnfw1+m0TeFraTLKb9T6F7TuB/ZEN+vmlYqr2+5Va8U8qLbPF0bRH+Fda" +
						"KjhgWZdYXxGzQzU3ioy5W5ZM1VyB7iUsxEAlxsybC3ziPYaHI42UiTkQNahmoroNeqVy" +
						"HNnBpQIDAQAB"),
				entry(RegionKey.EUROPE_Z,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC2mdGdps5Rz2jzYcGNsgETTGUthJRr" +
						"VqSnUWJXTlVaIbkGPLKO6Or7AfWKFp2sgRJ8vLsjoBVR5cESVK7cuK1wItjvJyi/opKZ" +
						"AUusJx2hpgU3pUHhlp9ATh/VeVD582jTd9IY+8t5MDa6Z3fGliByEiXz0LEHdi8MBacL" +
						"REu1TwIDAQAB"),
				entry(RegionKey.EUROPE_M,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCjiPgW3vsXRj4JoA16WQDyoPc/eh3Q" +
						"BARaApJEc4nPIGoUolpAXcjFhWplo2O+ivgfCsc4AU9OpYdAPha3spLey/bhHPRi1JZH" +
						"RNqScKP0hzsCNmKhfnZTIEQCFvspDRp4zr91/WS06/flJFBYJ6JHhp0KwM81XQG59lV6" +
						"kkoW7QIDAQAB"),
				entry(RegionKey.EUROPE_S,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDB/VvR1+45Aey5zn3vPk6xBm5o9grS" +
						"DL6D2iAuprQnfVXn8CIbSDbWFhA3fi5ippjKkh3sl8VyCvCOUXKdOaNrYBrPRkrdHdBu" +
						"L2Tc84RO+3m/rxIUZ2IK1fDlC6sWAjddf6sBrV2w2a78H0H8EwuwiSgttURBjwJ7KPPJ" +
						"CqaqrQIDAQAB"),
				entry(RegionKey.ASIA_PACIFIC_H,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDTwHu0ND+sFcobrjvcAYm0PNRD8f4R" +
						"1jAzvoLt2+qGeOTAyO1Httj6cmsYN3AP1hN5iYuppFiYsl2eNPa/CD0Vg0BAfDFlV5rz" +
						"jpA0j7TJabVh4kj7JvtD+xYMi6wEQA4x6SPONY4OeZ2+8o/HS8nucpWDVdPRO6ciWUlM" +
						"hjmDmwIDAQAB"),
				entry(RegionKey.ASIA_PACIFIC_J,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnCS/Vbt0gQ1ebWcur2hSO7PnJifE4" +
						"OPxQ7RgSAlc4/spJp1sDP+ZrS0LO1ZJfKhXf1R9S3AUwLnsc7b+IuVXdY5LK9RKqu64n" +
						"yXP5dx170zoL8loEyCSuRR2fs+04i2QsWBVP+KFNAn7P5L1EHRjkgTO8kjNKviwRV+Ok" +
						"P9ab5wIDAQAB"),
				entry(RegionKey.ASIA_PACIFIC_ME,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDHezwQr2VQpQSTW5TXNefiQrP+qWTG" +
						"AbGsPeMX4hBMjAJUKys2NIRcRZaLM/BCew2FIPVjNtlaj6Gwn9ipU4Mlz3zIwAMWi1Av" +
						"GMSreppt+wV6MRtfOjh0Dvj/veJe88aEZJMozNgkJFRS+WFWsckQeL56tf6kY6QTlNo8" +
						"V/0CsQIDAQAB"),
				entry(RegionKey.ASIA_PACIFIC_TH,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCajgAeOauwvqGDLrHvxujnZ1BnkMzw" +
						"jrycMUTkj8jqNtWoDQWUJVNPZJILosEUVwK2I3oNkEsx/ryl9XfXcNNceoYfVEPzkTzo" +
						"zrZyuOG66FWtUU1LKeJ7h9/rX0Zd9lZEokrdr6dLPt9FsHWaK5ExlUnWBjNltcQLkkKq" +
						"oeYaFwIDAQAB"),
				entry(RegionKey.ASIA_PACIFIC_HK,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC1kkHXYTfc7gY5Q55JJhjTieHAgaca" +
						"QkiRPity9QPDE3b+NXDh4UdP1xdIw73JcIIG3sG9RhWiXVCHh6KkuCTqJfPUknIKk8vs" +
						"M3RXflUpBe8Pf+P92pxqPMCz1Fr2NehS3JhhpkCZVGxxwLC5gaG0Lr4rFORubjYYRh84" +
						"dK98VwIDAQAB"),
				entry(RegionKey.GOV,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCpohwYUVPH9I7Vbkb3WMe/JB0Y/bmf" +
						"Vj3VpcK445YBRO9K80alesjgBc2tAX4KYg4Lht4EBKccLHTzaNi51YEGX1aLNrSmxhz1" +
						"+WtzNLNUsyY3zD9zvwX/3k1+JB2dRA+m+Cpwx4mjzZyAeQtHtegVaAytkmqtxQrSCexB" +
						"xvqRqQIDAQAB"),
				entry(RegionKey.DEFAULT,
						"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHvRjf/" +
						"0kStpJ248khtIaN8qkDN3tkw4VjvA9nvPl2anJO+eIBUqPfQG09kZlwpWpmy" +
						"O8bGB2RWqWxCwuB/dcnIob6w420k9WY5C0IIGtDRNauN3kuvGXkw3HEnF0EjY" +
						"r0pcyWUvByWY4KswZV42X7Y7XSS13hOIcL6NLA+H94/QIDAQAB")
		);
	}
}
