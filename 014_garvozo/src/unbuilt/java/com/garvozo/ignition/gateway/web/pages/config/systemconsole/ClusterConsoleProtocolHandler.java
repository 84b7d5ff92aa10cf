/*
 * Keeps a log of test traffic for a cluster console. Outgoing test messages are passed to the
 * redundancy manager under one protocol name, and incoming ones are received, optionally delayed,
 * and acknowledged. startup must run before send, because send and CallSender read the context it
 * stores. Every stage (send start, finish or failure, receipt and completion) appends a
 * timestamped event to one shared list, which getEvents returns directly. Call-type messages are
 * sent on a new thread each, while Message-type sends block the caller.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.gateway.SRContext;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class ClusterConsoleProtocolHandler implements MessageReceiver {
    public static final String PROTOCOL = "cluster-console-protocol";

    /**
     * Set by startup and cleared by shutdown; read on every send.
     */
    SRContext context;

    Logger log = Logger.getLogger(getClass());

    /**
     * Copy-on-write so sender threads, receiveCall and readers of getEvents can add and iterate at
     * the same time; nothing in this class removes entries.
     */
    List<TestMessageEvent> events = new CopyOnWriteArrayList<TestMessageEvent>();

    public void startup(SRContext context) {
        this.context = context;

        // Registers this object as the receiver for PROTOCOL, and shutdown removes it under the
        // same name.
        context.getRedundancyManager().addMessageReceiver(PROTOCOL, this);

    }

    public void shutdown() {
        // The guard makes shutdown a no-op if startup never ran or shutdown already ran.
        if (context != null) {
            context.getRedundancyManager().removeMessageReceiver(PROTOCOL, this);
            context = null;
        }
    }

    public List<TestMessageEvent> getEvents() {
        return events;
    }

    public void send(TestMessage message) {
        // Call returns at once and records its events later from another thread; Message records
        // Send_Finished or Send_Failed before send returns.
        switch (message.getType()) {
        case Call:
            // The inner-class instance is bound to this handler, so it shares context, log and
            // events.
            new Thread(this.new CallSender(message)).start();
            break;
        case Message:
            postEvent(TestMessageEvent.Type.Send_Start, message);
            try {
                context.getRedundancyManager().executeTask(PROTOCOL, message);
                postEvent(TestMessageEvent.Type.Send_Finished, message);
            } catch (Exception ex) {
                // The failure is logged and recorded as an event instead of being rethrown, so the
                // caller never sees it.
                log.error("Send mesage failed for message: " + message, ex);
                postEvent(TestMessageEvent.Type.Send_Failed, message);
            }
            break;
        }
    }

    public class CallSender implements Runnable {

        TestMessage message;

        public CallSender(TestMessage message) {
            this.message = message;
        }

        /**
         * Same start, then finish-or-fail sequence as a Message send, but off the caller's thread,
         * so events from several calls may interleave in the list.
         */
        public void run() {
            postEvent(TestMessageEvent.Type.Send_Start, message);
            try {
                context.getRedundancyManager().executeTask(PROTOCOL, message);
                postEvent(TestMessageEvent.Type.Send_Finished, message);
            } catch (Exception ex) {
                log.error("Send call failed for message: " + message, ex);
                postEvent(TestMessageEvent.Type.Send_Failed, message);
            }
        }
    }

    private void postEvent(TestMessageEvent.Type eventType, TestMessage message) {
        events.add(new TestMessageEvent(eventType, message));
    }

    /**
     * Receive calls and messages from other nodes in the cluster.
     * This will sleep for the amount of time specified in the message.
     * @param msg Must be a TestMessage object.
     */
    public Serializable receiveCall(Serializable msg) throws Exception
    {
        // Any object other than a TestMessage fails here with ClassCastException before any event
        // is posted.
        TestMessage message = (TestMessage) msg;

        postEvent(TestMessageEvent.Type.Message_Received, message);

        // With the default delay of 250, the sleep puts 250 ms between Message_Received and
        // Message_Finished; zero or negative skips it.
        if (message.getDelay() > 0) {
            log.info(String.format("Received console call \"%s\", sleeping for %dms", message.getMessage(), message.getDelay()));
            Thread.sleep(message.getDelay());
        }
        else {
            log.info(String.format("Received console call \"%s\", returning immediately.", message.getMessage()));
        }

        postEvent(TestMessageEvent.Type.Message_Finished, message);

        // If the sleep is interrupted, InterruptedException propagates and no Message_Finished
        // event is posted.
        return Boolean.TRUE;
    }

    /**
     * Represents a record in a log of test messages.  This class describes
     * what happened with a test message, as well as the test message in question.
     */
    public static class TestMessageEvent implements Serializable {
        enum Type {
            Send_Start,
            Send_Finished,
            Message_Received,
            Message_Finished,
            Send_Failed, }

        Type type;
        Date timestamp;
        TestMessage message;

        public TestMessageEvent(Type type, TestMessage message) {
            this.type = type;
            // The time is taken when postEvent builds the event, not when the message was created.
            this.timestamp = new Date();
            this.message = message;
        }

        public Type getType() {
            return type;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public TestMessage getMessage() {
            return message;
        }
    }

    /**
     * Used as a property bag for sending a test message to the cluster.
     */
    public static class TestMessage implements Serializable {
        enum Type {
            Call,
            Message, }
        /**
         * Defaults give a Message-type send with a 250 ms delay, timeout 60 and the text "Test".
         */
        Type type = Type.Message;
        int delay = 250;
        int timeout = 60;
        String message = "Test";

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String toString() {
            // With the defaults this yields "Message@250ms: Test".
            return String.format("%s@%dms: %s", type, delay, message);
        }

    }

}
