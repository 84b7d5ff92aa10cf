package com.garvozo.ignition.gateway.redundancy.types;

/**
 * A redundancy operation (with accompanying data).
 */
public abstract class RedundancyChangeOp {

    public enum OperationType { CREATE, DELETE, MODIFY }

    /**
     * Set only by the subclass constructors, so it always matches the concrete op class.
     */
    final OperationType operationType;

    /**
     * Protected, so ops are built only through subclasses such as CreateOp, ModifyOp and DeleteOp.
     */
    protected RedundancyChangeOp(final OperationType operationType) {
        this.operationType = operationType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    /**
     * A {@link RedundancyChangeOp} of {@link OperationType#CREATE}. Includes the new value.
     */
    public static class CreateOp<T> extends RedundancyChangeOp {

        final T value;

        public CreateOp(final T newValue) {
            super(OperationType.CREATE);
            this.value = newValue;
        }

        public T getValue() {
            return value;
        }

        /**
         * Prints the value with its own toString, so large values produce long log lines.
         */
        @Override
        public String toString() {
            return "CreateOp{" +
                "value=" + value +
                '}';
        }
    }

    /**
     * A {@link RedundancyChangeOp} of {@link OperationType#MODIFY}. Includes the new value and the corresponding
     * {@link RedundancySignature} for the value that was updated.
     */
    public static class ModifyOp<T> extends RedundancyChangeOp {

        final T value;
        final RedundancySignature signature;

        /**
         * The signature identifies the entry as it was before the change. The value is the
         * replacement content.
         */
        public ModifyOp(final T newValue, final RedundancySignature signature) {
            super(OperationType.MODIFY);
            this.value = newValue;
            this.signature = signature;
        }

        public T getValue() {
            return value;
        }

        public RedundancySignature getSignature() {
            return signature;
        }

        @Override
        public String toString() {
            return "ModifyOp{" +
                "signature=" + signature +
                ", value=" + value +
                '}';
        }
    }

    /**
     * A {@link RedundancyChangeOp} of {@link OperationType#DELETE}. Includes the {@link RedundancySignature}
     * for the value that was deleted.
     */
    public static class DeleteOp extends RedundancyChangeOp {

        final RedundancySignature signature;

        /**
         * A delete carries only the signature of the removed entry and no value.
         */
        public DeleteOp(final RedundancySignature signature) {
            super(OperationType.DELETE);
            this.signature = signature;
        }

        public RedundancySignature getSignature() {
            return signature;
        }

        @Override
        public String toString() {
            return "DeleteOp{" +
                "signature=" + signature +
                '}';
        }
    }
}
