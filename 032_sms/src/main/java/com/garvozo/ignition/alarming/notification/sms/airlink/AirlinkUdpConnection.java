/*
 * Exchanges SMS with a cellular device over UDP. A connection is built through the builder, then
 * open() resolves the device host and creates an outbound socket on an ephemeral local port and an
 * inbound socket on the receive port. It also starts two threads: one reads device-originated
 * messages from the inbound socket, the other reads acknowledgements arriving on the outbound
 * socket. sendSms holds a one-permit semaphore while it sends and waits on a shared future that
 * the ack thread completes or fails, so only one message awaits an ack at a time. close() stops
 * both threads by clearing their flags and closing the sockets.
 */
package com.garvozo.ignition.alarming.notification.sms.airlink;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AirlinkUdpConnection implements Closeable {

    public static final int DEFAULT_SEND_PORT = 17341;
    public static final int DEFAULT_RECEIVE_PORT = 17342;

    /**
     * Code the device returns when a message is accepted; replies are matched against it ignoring
     * case.
     */
    private static final String GOOD_ACK = "ACK0ACK";
    /**
     * Only the first seven characters of an ack reply are compared, so "ACK0ACK" followed by any
     * trailer still counts as good.
     */
    private static final int ACK_SUBSTRING_LEN = 7;

    /**
     * One permit: each sendSms holds it from send until ack, timeout or error, so ackFuture
     * belongs to a single pending message.
     */
    private final Semaphore semaphore = new Semaphore(1);
    
    /**
     * Written by the sending thread and completed by the ack thread; null means no send is
     * waiting.
     */
    private CompletableFuture<Void> ackFuture = null;
    private DatagramSocket outboundSocket;
    /**
     * Reused for every send; its destination is fixed in open and only its data changes per
     * message.
     */
    private DatagramPacket outboundPacket;
    private DatagramSocket inboundSocket;
    /**
     * Resolved once in open; both receivers accept packets only from this address.
     */
    private InetAddress deviceAddress;

    private InboundPacketReceiver inboundReceiver;
    private AckPacketReceiver ackReceiver;

    /**
     * Set true at the end of open and false at the start of close; volatile so other threads see
     * the change.
     */
    private volatile boolean connected = false;
    /**
     * Empty unless a callback was supplied through the builder.
     */
    private Optional<SmsCallback> callback = Optional.empty();

    private final LoggerEx log;

    private final String host;
    private final int sendPort;
    private final int receivePort;

    private AirlinkUdpConnection(String host, int sendPort, int receivePort) {
        this.host = host;
        this.sendPort = sendPort;
        this.receivePort = receivePort;

        this.log = LoggerEx.newBuilder().build("alarm.Notification.Sms." + this.getClass().getSimpleName());
        // Anonymous object carrying the host, so log lines from this connection can be told apart
        // by device.
        log.setIdentObject(new Object() {
            final String host = AirlinkUdpConnection.this.host;
        });
    }

    /**
     * Must run once before sendSms or close, which both dereference the sockets and receivers
     * created here. If the host does not resolve, getAddress returns null and isFromDevice rejects
     * every packet.
     */
    public void open() throws IOException {
        // Outbound socket sends SMS messages and receives acks.
        outboundSocket = new DatagramSocket();
        InetSocketAddress deviceSocketAddress = new InetSocketAddress(host, sendPort);
        deviceAddress = deviceSocketAddress.getAddress();
        outboundPacket = new DatagramPacket(new byte[0], 0, deviceSocketAddress);

        // Inbound socket receives SMS messages from the other end of the connection.
        inboundSocket = new DatagramSocket(new InetSocketAddress(receivePort));

        inboundReceiver = new InboundPacketReceiver();
        new Thread(inboundReceiver, "sms-inbound-recv").start();

        ackReceiver = new AckPacketReceiver();
        new Thread(ackReceiver, "sms-ack-recv").start();

        connected = true;
    }

    @Override
    public void close() throws IOException {
        // Flags are cleared before the sockets close, so the exception each blocked receive then
        // throws is not logged as an error.
        connected = false;
        inboundReceiver.keepRunning = false;
        ackReceiver.keepRunning = false;
        outboundSocket.close();
        inboundSocket.close();
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void sendSms(String to, String message) throws IOException {
        // Keeps only the digits, e.g. "+1 (555) 010-0000" becomes "15550100000".
        to = PhoneNumberUtil.normalizeDigitsOnly(to);
        byte[] payloadBytes = buildPayload(to, message).getBytes(StandardCharsets.US_ASCII);

        // If interrupted while waiting for the permit, the message is not sent, no exception is
        // thrown and the interrupt flag is restored.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            log.warn("Thread interrupted during processing: " + e.getMessage());
            Thread.currentThread().interrupt();
            return;
        }

        try {
            // A fresh future per message, so an ack cannot complete an earlier message's future.
            ackFuture = new CompletableFuture<>();
            outboundPacket.setData(payloadBytes);
            outboundSocket.send(outboundPacket);

            // blocking to get ack or nack
            ackFuture.get(30, TimeUnit.SECONDS);

            // Reached only after a good ack within 30 seconds; smsSent then runs on this sending
            // thread with the normalized number.
            if (callback.isPresent()) {
                callback.get().smsSent(new OutboundSms(to, message));
            }

        } catch (InterruptedException e) {
            log.warn("Thread interrupted during processing: " + e.getMessage());
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("Error sending SMS.", e);
            throw new IOException(e);
        } finally {
            // Clearing the future before releasing the permit means a late ack for this message
            // finds null and is only logged.
            ackFuture = null;
            semaphore.release();
        }
    }

    /*
     * Payload format: <<<phone number,ASCII,message length,hex-encoded message>>>
     */
    private String buildPayload(String to, String message) {
        // Hex-encode each character of the message.
        StringBuilder sb = new StringBuilder();
        
        // Each char is cast to a byte and printed as two hex digits, e.g. "Hi" gives "4869"; chars
        // above 0xFF keep only their low byte.
        for (int i = 0; i<message.length(); i++) {
            sb.append(String.format("%02x", (byte) message.charAt(i)));
        }
        String hexBody = sb.toString();
        
        // The length field is the character count, half the hex body length: "Hi" to "123" yields
        // "<<<123,ASCII,2,4869>>>".
        return String.format("<<<%s,ASCII,%d,%s>>>", to, message.length(), hexBody);
    }

    void setCallback(SmsCallback callback) {
        this.callback = Optional.of(callback);
    }

    private boolean isFromDevice(DatagramPacket packet) {
        // Compares the sender's IP only, not its port; false while deviceAddress is null.
        return deviceAddress != null && deviceAddress.equals(packet.getAddress());
    }

    private class InboundPacketReceiver implements Runnable {

        volatile boolean keepRunning = true;

        @Override
        public void run() {
            TPC.setSystem("Alarms");
            // One 1024-byte buffer is reused for every receive, so the bytes are copied out before
            // parsing; longer datagrams are truncated by the socket.
            final byte[] buffer = new byte[1024];
            while (keepRunning) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    log.tracef("Waiting for next inbound packet...");
                    inboundSocket.receive(packet);
                    if (!isFromDevice(packet)) {
                        log.tracef("Ignoring inbound packet from " + packet.getAddress());
                        continue;
                    }
                    final byte[] received = new byte[packet.getLength()];
                    System.arraycopy(buffer, packet.getOffset(), received, 0, packet.getLength());

                    handleReceived(received);
                } catch (IOException e) {
                    // A receive failure after close stays silent; otherwise it is logged and the
                    // loop carries on.
                    if (keepRunning) {
                        log.error("Error receiving inbound DatagramPacket.", e);
                    }
                }
            }
        }

        /**
         * Parse and callback errors are caught and logged here, so one bad packet does not end the
         * receive loop.
         */
        private void handleReceived(byte[] received) {
            try {
                final InboundSms sms = parseInboundSms(received);
                callback.ifPresent(smsCallback -> smsCallback.smsReceived(sms));
            } catch (Exception e) {
                log.error("Error handling received data.", e);
            }
        }

        private InboundSms parseInboundSms(byte[] received) throws Exception {
            log.tracef("Received: " + new String(received));

            String text = new String(received);
            // Expects the outbound payload's four-field shape: "<<<123,ASCII,2,4869>>>" splits
            // into "<<<123", "ASCII", "2" and "4869>>>".
            String[] fields = text.split(",");
            if (fields.length != 4) {
                throw new Exception("Received malformed packet: " + text);
            }

            // Stripping the delimiters gives from "123" and payload "4869"; the type and length
            // fields are not read.
            String from = fields[0].replace("<", "");
            String payload = fields[3].replace(">", "");

            // An odd number of hex digits cannot be split into byte pairs.
            if (payload.length() % 2 != 0) {
                throw new Exception("Received malformed payload: " + payload);
            }

            StringBuilder sb = new StringBuilder();
            // Each hex pair becomes one char: "48" then "69" decode to "Hi".
            for (int i = 0; i < payload.length(); i += 2) {
                String hexByte = payload.substring(i, i + 2);
                sb.append((char) Byte.parseByte(hexByte, 16));
            }

            InboundSms sms = new InboundSms(from, sb.toString());
            log.debugf("Received: " + sms);
            return new InboundSms(from, sb.toString());
        }
    }

    private class AckPacketReceiver implements Runnable {

        volatile boolean keepRunning = true;

        @Override
        public void run() {
            TPC.setSystem("Alarms");
            final byte[] buffer = new byte[1024];
            while (keepRunning) {
                DatagramPacket ack = new DatagramPacket(buffer, buffer.length);
                try {
                    log.trace("Waiting for next ack packet...");
                    // Acks return to the socket the message was sent from, not to the inbound
                    // socket.
                    outboundSocket.receive(ack);
                    if (!isFromDevice(ack)) {
                        log.tracef("Ignoring ack packet from " + ack.getAddress());
                        continue;
                    }
                    String ackMessage = new String(ack.getData(), ack.getOffset(), ack.getLength());
                    // A reply shorter than seven characters throws here; the catch below logs it,
                    // and a pending send waits until its timeout.
                    String ackCode = ackMessage.substring(0, ACK_SUBSTRING_LEN);

                    if (GOOD_ACK.compareToIgnoreCase(ackCode) == 0) {
                        log.tracef("Received ack: " + ackMessage);
                        // Null when no send is waiting, e.g. after a timeout, so the ack is only
                        // logged.
                        if (ackFuture != null) {
                            ackFuture.complete(null);
                        }
                    } else {
                        String ackDetail = getAckDetail(ackCode);
                        log.error("Received ack: " + ackMessage + " - " + ackDetail);
                        if (ackFuture != null) {
                            // The failure carries the code and its description, which sendSms
                            // rethrows wrapped in an IOException.
                            String message = String.format("negative ack: %s - %s", ackCode, ackDetail);
                            ackFuture.completeExceptionally(new Exception(message));
                        }
                    }

                } catch (Exception e) {
                    if( keepRunning )
                        log.error("Error receiving ack DatagramPacket.", e);
                }
            }
        }

        /**
         * Turns a reply code into readable text for logs and negative-ack messages; unlisted codes
         * give "Unknown reply code."
         */
        private String getAckDetail(String ackCode) {
            String ackDetail;
            if (ackCode.equalsIgnoreCase(GOOD_ACK)) {
                ackDetail = "Message successfully queued to be sent.";
            } else if (ackCode.equalsIgnoreCase("ACK100A")) {
                ackDetail = "Not in coverage (No cellular service).";
            } else if (ackCode.equalsIgnoreCase("ACK201A")) {
                ackDetail = "Parse Error on field #1  (Start delimiter).";
            } else if (ackCode.equalsIgnoreCase("ACK202A")) {
                ackDetail = "Parse Error on field #2 (Phone number and separator).";
            } else if (ackCode.equalsIgnoreCase("ACK203A")) {
                ackDetail = "Parse Error on field #3 (Data type and separator).";
            } else if (ackCode.equalsIgnoreCase("ACK204A")) {
                ackDetail = "Parse Error on field #4  (Payload length and separator).";
            } else if (ackCode.equalsIgnoreCase("ACK205A")) {
                ackDetail = "Parse Error on field #5  (Message and End).";
            } else if (ackCode.equalsIgnoreCase("ACK301A")) {
                ackDetail = "No Buffers available.";
            } else if (ackCode.equalsIgnoreCase("ACK302A")) {
                ackDetail = "SMS queue full.";
            } else {
                ackDetail = "Unknown reply code.";
            }
            return ackDetail;
        }
    }

    /**
     * smsSent runs on the sending thread after a good ack; smsReceived runs on the inbound
     * receiver thread.
     */
    public interface SmsCallback {
        void smsSent(OutboundSms sent);

        void smsReceived(InboundSms received);
    }

    public static AirlinkUdpConnectionBuilder newConnection(String host) {
        return new AirlinkUdpConnectionBuilder(host);
    }

    /**
     * Holds the host and ports that default to DEFAULT_SEND_PORT and DEFAULT_RECEIVE_PORT; build
     * does not open the connection.
     */
    public static class AirlinkUdpConnectionBuilder {

        private final String host;
        private int sendPort = AirlinkUdpConnection.DEFAULT_SEND_PORT;
        private int receivePort = AirlinkUdpConnection.DEFAULT_RECEIVE_PORT;
        private SmsCallback callback;

        public AirlinkUdpConnectionBuilder(String host) {
            this.host = host;
        }

        public AirlinkUdpConnectionBuilder setSendPort(int sendPort) {
            this.sendPort = sendPort;
            return this;
        }

        public AirlinkUdpConnectionBuilder setReceivePort(int receivePort) {
            this.receivePort = receivePort;
            return this;
        }

        public AirlinkUdpConnectionBuilder setCallback(SmsCallback callback) {
            this.callback = callback;
            return this;
        }

        public AirlinkUdpConnection build() {
            AirlinkUdpConnection airlink = new AirlinkUdpConnection(host, sendPort, receivePort);
            // The callback is set only when one was given, otherwise the connection's Optional
            // stays empty.
            if (callback != null) {
                airlink.setCallback(callback);
            }
            return airlink;
        }
    }

}
