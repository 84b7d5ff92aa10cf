/*
 * Runs a small SMTP server on a loopback socket in a background thread and records every client
 * line per session. It sends one message with to, cc and bcc recipients and one retry through a
 * classic SMTP profile. The server rejects the bcc RCPT with a temporary 450 only in the first
 * session. The test expects exactly two sessions, where the second addresses only the bcc
 * recipient while the message headers still name the to recipient.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.mail.EmailMessage;
import com.garvozo.ignition.gateway.mail.EmailProfileType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractSmtpEmailProfileTest {

    @Test
    void aRetrySendsOnlyToTheRecipientThatFailed() throws Exception {
        // Copy-on-write list because the server thread adds sessions while the test thread reads
        // them after the join.
        List<List<String>> sessions = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // With a ten-second accept timeout, accept throws instead of blocking forever, and the
            // IOException handler then ends the thread.
            server.setSoTimeout(10000);
            // a mail server on this machine that is busy for the BCC recipient on the first session only
            Thread smtp = new Thread(() -> {
                for (int session = 0; session < 2; session++) {
                    try (Socket socket = server.accept()) {
                        socket.setSoTimeout(10000);
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                        OutputStream out = socket.getOutputStream();
                        List<String> lines = new ArrayList<>();
                        sessions.add(lines);
                        out.write("220 test\r\n".getBytes(StandardCharsets.US_ASCII));
                        boolean data = false;
                        for (String line; (line = in.readLine()) != null; ) {
                            lines.add(line);
                            // While in DATA mode, only the lone dot line gets a reply. Otherwise
                            // DATA, QUIT and the bcc RCPT in session 0 get their own codes, and
                            // every other command gets 250.
                            String reply = data ? (line.equals(".") ? "250 ok" : null)
                                : line.equals("DATA") ? "354 go on"
                                : line.equals("QUIT") ? "221 bye"
                                : session == 0 && line.equals("RCPT TO:<bcc@example.com>") ? "450 busy" : "250 ok";
                            // DATA mode starts after the DATA line and ends at the lone dot. For
                            // example, DATA, header lines, body, dot sets the flag true, keeps it,
                            // then sets it false.
                            data = data ? !line.equals(".") : line.equals("DATA");
                            if (reply != null) {
                                out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                            }
                            if (line.equals("QUIT")) {
                                break;
                            }
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            smtp.start();

            // The proxy context answers only getLog, with a real logger; every other method
            // returns null.
            EmailProfileType.FactoryContext context = (EmailProfileType.FactoryContext) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{EmailProfileType.FactoryContext.class},
                (proxy, method, args) -> method.getName().equals("getLog") ? LoggerEx.newBuilder().build("smtp-test") : null);
            ClassicSmtpEmailProfile profile = new ClassicSmtpEmailProfile(context, new ClassicSmtpEmailProfileSettingsConfig(
                new ClassicSmtpEmailProfileSettingsConfig.Settings("127.0.0.1", server.getLocalPort(), false, false, null, null),
                new ClassicSmtpEmailProfileSettingsConfig.Advanced()));
            profile.sendEmail(EmailMessage.builder()
                .setFrom("from@example.com")
                .setSubject("report")
                .setBody("body")
                .setContentType("text/plain")
                .setToRecipients(List.of("to@example.com"))
                .setCcRecipients(List.of("cc@example.com"))
                .setBccRecipients(List.of("bcc@example.com"))
                .setRetries(1)
                .build());
            // Waits up to ten seconds for both sessions to finish, so the assertions see complete
            // line lists.
            smtp.join(10000);
        }

        assertEquals(2, sessions.size());
        List<String> retry = sessions.get(1);
        // A single RCPT line in the retry shows that the to and cc recipients, already accepted in
        // the first session, were not sent again.
        assertEquals(List.of("RCPT TO:<bcc@example.com>"), retry.stream().filter(line -> line.startsWith("RCPT")).toList());
        assertTrue(retry.contains("To: to@example.com"));
    }
}
