// Stand-in for software.amazon.awssdk.services.marketplacemetering.model.MeterUsageRequest (AWS SDK v2): the usage
// record sent to the marketplace metering service.
package software.amazon.awssdk.services.marketplacemetering.model;

import java.time.Instant;

/**
 * One metered usage record: product code, usage dimension, quantity and the time of use.
 */
public final class MeterUsageRequest {

    private final String productCode;
    private final String usageDimension;
    private final Integer usageQuantity;
    private final Instant timestamp;

    private MeterUsageRequest(Builder builder) {
        this.productCode = builder.productCode;
        this.usageDimension = builder.usageDimension;
        this.usageQuantity = builder.usageQuantity;
        this.timestamp = builder.timestamp;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String productCode() {
        return productCode;
    }

    public String usageDimension() {
        return usageDimension;
    }

    public Integer usageQuantity() {
        return usageQuantity;
    }

    public Instant timestamp() {
        return timestamp;
    }

    /**
     * Unlike the SDK class, which compares requests field by field in equals and hashCode, this
     * stub keeps Object's identity equality, so two requests built with the same values are not
     * equal.
     */
    @Override
    public String toString() {
        return "MeterUsageRequest(ProductCode=" + productCode + ", Timestamp=" + timestamp
            + ", UsageDimension=" + usageDimension + ", UsageQuantity=" + usageQuantity + ")";
    }

    public static final class Builder {
        private String productCode;
        private String usageDimension;
        private Integer usageQuantity;
        private Instant timestamp;

        private Builder() {
        }

        public Builder productCode(String productCode) {
            this.productCode = productCode;
            return this;
        }

        public Builder usageDimension(String usageDimension) {
            this.usageDimension = usageDimension;
            return this;
        }

        public Builder usageQuantity(Integer usageQuantity) {
            this.usageQuantity = usageQuantity;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public MeterUsageRequest build() {
            return new MeterUsageRequest(this);
        }
    }
}
