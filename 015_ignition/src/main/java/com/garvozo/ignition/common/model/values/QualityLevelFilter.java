/*
 * Selects quality severity levels with a bit mask that holds one bit per Level. Bit n stands for
 * the level whose top-two-bit value is n: Good 0, Uncertain 1, Bad 2, Error 3. The Builder sets
 * these bits level by level, and build wraps the mask in the record. isAccepted tests a single
 * level's bit, and getAcceptedLevelValues lists the accepted levels' values in enum order.
 */
package com.garvozo.ignition.common.model.values;

import java.util.Arrays;

public record QualityLevelFilter(int levelMask) {
    public static Builder builder() {
        return new Builder();
    }

    public boolean isAccepted(QualityCode.Level level) {
        // For Bad, bits() is 2, so the test is levelMask & 4. A mask of 0b1010 accepts Uncertain
        // and Error.
        return (levelMask & (1 << level.bits())) != 0;
    }

    public int[] getAcceptedLevelValues() {
        return Arrays.stream(QualityCode.Level.values())
                .filter(this::isAccepted)
                .mapToInt(QualityCode.Level::bits)
                .toArray();
    }

    @Override
    public String toString() {
        return "QualityLevelFilter{" +
                "levelMask=" + levelMask +
                '}';
    }

    public static class Builder {
        /**
         * The mask starts empty, so a filter built without any include call accepts no level.
         */
        private int mask = 0;

        public Builder includeGood() {
            // mask >>> 30 recovers the level index, the same value bits() returns. Good therefore
            // sets bit 0, value 1.
            mask |= 1 << (QualityCode.Level.Good.mask >>> 30);
            return this;
        }

        public Builder includeUncertain() {
            mask |= 1 << (QualityCode.Level.Uncertain.mask >>> 30);
            return this;
        }

        public Builder includeBad() {
            mask |= 1 << (QualityCode.Level.Bad.mask >>> 30);
            return this;
        }

        public Builder includeError() {
            mask |= 1 << (QualityCode.Level.Error.mask >>> 30);
            return this;
        }

        /**
         * Applies the levels in the given bit mask.
         */
        public Builder applyMask(int inputMask) {
            // Only the low four bits are read; other bits in inputMask are dropped, and bits
            // already set are kept.
            if ((inputMask & 1 << (QualityCode.Level.Good.mask >>> 30)) != 0) {
                includeGood();
            }
            if ((inputMask & 1 << (QualityCode.Level.Uncertain.mask >>> 30)) != 0) {
                includeUncertain();
            }
            if ((inputMask & 1 << (QualityCode.Level.Bad.mask >>> 30)) != 0) {
                includeBad();
            }
            if ((inputMask & (1 << (QualityCode.Level.Error.mask >>> 30))) != 0) {
                includeError();
            }
            return this;
        }

        public QualityLevelFilter build() {
            return new QualityLevelFilter(mask);
        }
    }
}
