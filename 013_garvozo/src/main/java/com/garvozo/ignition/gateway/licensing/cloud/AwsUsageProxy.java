/*
 * Reports metered usage to the AWS Marketplace Metering service for the usage-billed cloud
 * platform. The constructor launches two tasks on the activation strategy's executor. One creates
 * the metering client and, once it finishes either way, prompts the strategy to submit usage. The
 * other looks up the account ID through STS for the environment details. submitUsageRecord checks
 * the client's state, sends one MeterUsage request per record and maps each outcome to a
 * CloudUsageSubmissionResult naming whether the record was accepted, should be retried or is
 * dropped.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.CloudUsageActivationStrategy;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.services.marketplacemetering.MarketplaceMeteringClient;
import software.amazon.awssdk.services.marketplacemetering.model.CustomerNotEntitledException;
import software.amazon.awssdk.services.marketplacemetering.model.DuplicateRequestException;
import software.amazon.awssdk.services.marketplacemetering.model.InternalServiceErrorException;
import software.amazon.awssdk.services.marketplacemetering.model.InvalidEndpointRegionException;
import software.amazon.awssdk.services.marketplacemetering.model.InvalidProductCodeException;
import software.amazon.awssdk.services.marketplacemetering.model.InvalidTagException;
import software.amazon.awssdk.services.marketplacemetering.model.InvalidUsageAllocationsException;
import software.amazon.awssdk.services.marketplacemetering.model.InvalidUsageDimensionException;
import software.amazon.awssdk.services.marketplacemetering.model.MeterUsageRequest;
import software.amazon.awssdk.services.marketplacemetering.model.MeterUsageResponse;
import software.amazon.awssdk.services.marketplacemetering.model.ThrottlingException;
import software.amazon.awssdk.services.marketplacemetering.model.TimestampOutOfBoundsException;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;

public class AwsUsageProxy implements CloudUsageProxy {
	private static final LoggerEx LOG =
		new LoggerEx.Builder().build("gateway.LicenseManager.AwsUsageProxy");

	private static final String PRODUCT_CODE = "YOUR_AWS_MARKETPLACE_USAGE_PRODUCT_CODE";
	private static final CloudPlatform CLOUD_PLATFORM = CloudPlatform.AWSUsage;

	/**
	 * Null until the creation task succeeds, and stays null if that task fails.
	 */
	private @Nullable MarketplaceMeteringClient marketplaceMeteringClient;
	private final CloudUsageActivationStrategy activationStrategy;
	/**
	 * Kept so submitUsageRecord can tell a client still being created from one that failed,
	 * through isDone.
	 */
	private final CompletableFuture<MarketplaceMeteringClient> initializationFuture;

	/**
	 * volatile because an executor thread writes it while other threads read it in
	 * contributeEnvironmentDetails. It is null until the STS lookup succeeds, and the detail is
	 * omitted until then.
	 */
	private volatile String accountId;

	public AwsUsageProxy(CloudUsageActivationStrategy activationStrategy) {
		this.activationStrategy = activationStrategy;

		initializationFuture = initializeMarketplaceMeteringClient();
		initializationFuture.whenComplete((client, e) -> {
			if (e == null && client != null) {
				marketplaceMeteringClient = client;
			} else {
				LOG.error("Failed to create AWS Marketplace Metering client", e);
			}

			// Runs after success and failure alike, so the strategy is prompted to submit once the
			// client state is settled. Records submitted after a failed creation come back
			// INVALID.
			this.activationStrategy.submitReportUsage();
		});

		retrieveAccountId().whenComplete((account, e) -> {
			if (e == null && account != null) {
				accountId = account;
			} else {
				LOG.error("Failed to retrieve AWS account ID", e);
			}
		});
	}

	private CompletableFuture<MarketplaceMeteringClient> initializeMarketplaceMeteringClient() {
		return CompletableFuture.supplyAsync(MarketplaceMeteringClient::create,
			activationStrategy.getContext().getExecutorService());
	}

	private CompletableFuture<String> retrieveAccountId() {
		return CompletableFuture.supplyAsync(() -> {
			// The STS client is closed after its single call. Any exception completes the future
			// exceptionally and reaches the logging branch in the constructor.
			try (StsClient stsClient = StsClient.create()) {
				GetCallerIdentityResponse response = stsClient.getCallerIdentity();
				LOG.debug("AWS user ARN retrieved: %s".formatted(response.arn()));
				return response.account();
			}
		}, activationStrategy.getContext().getExecutorService());
	}

	@Override
	public void contributeEnvironmentDetails(@NonNull Map<String, String> details) {
		if (accountId != null) {
			details.put(BundleUtil.i18n("cloud.aws.accountId"), accountId);
		}
	}

	@Override
	public CloudPlatform getCloudPlatform() {
		return CLOUD_PLATFORM;
	}

	@Override
	public CloudUsageSubmissionResult submitUsageRecord(CloudUsageRecord usageRecord) {
		// Creation still running gives DEFERRED_RETRYABLE; creation finished without a client
		// gives INVALID; otherwise the request is sent.
		if (!initializationFuture.isDone()) {
			LOG.debug("AWS Marketplace Metering client is not yet initialized");
			return CloudUsageSubmissionResult.DEFERRED_RETRYABLE;
		} else if (marketplaceMeteringClient == null) {
			LOG.error("AWS Marketplace Metering client is not available");
			return CloudUsageSubmissionResult.INVALID;
		}

		// One request per record under the fixed product code; dimension, quantity and timestamp
		// come straight from the record.
		MeterUsageRequest request = MeterUsageRequest.builder()
			.productCode(PRODUCT_CODE)
			.usageDimension(usageRecord.getDimensionId())
			.usageQuantity(usageRecord.getUsageQuantity())
			.timestamp(usageRecord.getTimestamp())
			.build();

		try {
			MeterUsageResponse response = marketplaceMeteringClient.meterUsage(request);
			LOG.debugf("Usage record submission was accepted: %s", response);
		} catch (CustomerNotEntitledException e) {
			LOG.error("No valid subscription found for product code '%s'".formatted(PRODUCT_CODE), e);
			return CloudUsageSubmissionResult.INVALID;
		} catch (DuplicateRequestException e) {
			LOG.warn("Duplicate usage record submittal detected, skipping", e);
			return CloudUsageSubmissionResult.VALID;
		} catch (InternalServiceErrorException e) {
			LOG.warn("Internal error detected on AWS Marketplace Metering service, will retry", e);
			return CloudUsageSubmissionResult.FAILED_RETRYABLE;
		} catch (InvalidEndpointRegionException e) {
			LOG.error("AWS Region Mismatch detected", e);
			return CloudUsageSubmissionResult.INVALID;
		} catch (InvalidProductCodeException e) {
			LOG.error("Product code '%s' does not match published product".formatted(PRODUCT_CODE), e);
			return CloudUsageSubmissionResult.INVALID;
		} catch (InvalidTagException | InvalidUsageAllocationsException | InvalidUsageDimensionException e) {
			LOG.error("Usage record submittal was invalid", e);
			return CloudUsageSubmissionResult.INVALID;
		} catch (ThrottlingException e) {
			LOG.warn("Usage record submittal was throttled, will retry", e);
			return CloudUsageSubmissionResult.FAILED_RETRYABLE;
		} catch (TimestampOutOfBoundsException e) {
			LOG.warn("Usage record timestamp '%s' is out of bounds, skipping".formatted(usageRecord.getTimestamp()), e);
			return CloudUsageSubmissionResult.FAILED_DISCARD;
		} catch (Exception e) {
			LOG.error("Unknown error submitting usage record", e);
			return CloudUsageSubmissionResult.FAILED_RETRYABLE;
		}

		return CloudUsageSubmissionResult.VALID;
	}

}
