// Stands in for com.garvozo.metro.api.Message of the gateway network library.
package com.garvozo.metro.api;

/**
 * A message for an intent: the name of the intent, the data, and how long a call waits for the
 * answer (0 for no limit).
 */
public class Message {
    private final String intentName;
    private final Object data;
    private final int timeoutMS;
    private final DiagnosticIdentifier diagnosticId;

    protected Message(String intentName, Object data, int timeoutMS, DiagnosticIdentifier diagnosticId) {
        this.intentName = intentName;
        this.data = data;
        this.timeoutMS = timeoutMS;
        this.diagnosticId = diagnosticId != null ? diagnosticId : DiagnosticIdentifier.create().task(intentName);
    }

    /**
     * A message whose diagnostic identifier is taken from the {@link IntentInfo} of the intent
     * class.
     */
    public static Message buildWithDiagnosticMsg(String intentName, Class<?> intentClass, Object data) {
        return MessageBuilder.newMessage(intentName).data(data)
            .diagnosticId(DiagnosticIdentifier.forIntent(intentName, intentClass)).build();
    }

    public String getIntentName() {
        return intentName;
    }

    public Object getData() {
        return data;
    }

    public int getTimeoutMS() {
        return timeoutMS;
    }

    public DiagnosticIdentifier getDiagnosticId() {
        return diagnosticId;
    }

    @Override
    public String toString() {
        return "Message[" + intentName + "]";
    }

    public static class MessageBuilder {
        private final String intentName;
        private Object data;
        private int timeoutMS;
        private DiagnosticIdentifier diagnosticId;

        private MessageBuilder(String intentName) {
            this.intentName = intentName;
        }

        public static MessageBuilder newMessage(String intentName) {
            return new MessageBuilder(intentName);
        }

        public MessageBuilder data(Object data) {
            this.data = data;
            return this;
        }

        public MessageBuilder timeoutMS(int timeoutMS) {
            this.timeoutMS = timeoutMS;
            return this;
        }

        public MessageBuilder diagnosticId(DiagnosticIdentifier diagnosticId) {
            this.diagnosticId = diagnosticId;
            return this;
        }

        public Message build() {
            return new Message(intentName, data, timeoutMS, diagnosticId);
        }
    }
}
