/*
 * Sends a short report through EmailSender.Builder to a GreenMail SMTP server and reads back what
 * arrived. It checks the subject, the body, a From made of name and address, and a Reply-To.
 * Reply-To is the given address, or the sender when none is set.
 */
package com.ralnotec.common;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EmailSenderTest {
    private GreenMail smtp;

    @Before
    public void setUp() {
        // A dynamic port avoids clashes with other servers; the builder reads the chosen port back
        // from smtp.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // This account matches the builder's username and password, so the SMTP login succeeds.
        smtp.setUser("driver@localhost", "driver", "secret");
    }

    @After
    public void tearDown() {
        // Stopping after each test gives the next one a fresh server, so received holds only that
        // test's mail.
        smtp.stop();
    }

    private EmailSender.Builder shiftReport() {
        return new EmailSender.Builder()
                .setUsername("driver").setPassword("secret")
                .setHost("127.0.0.1").setPort(String.valueOf(smtp.getSmtp().getPort()))
                .setFromAddress("driver@localhost").setFromName("Taxi Driver")
                .setToAddress("office@localhost")
                .setSubject("Shift report").setBody("Three rides today.");
    }

    @Test
    public void aPlainTextMailIsSentOverSmtp() throws Exception {
        shiftReport().setReplyToAddress("office@localhost").send();
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Shift report", received[0].getSubject());
        // trim allows for line endings the transport may add after the body.
        assertEquals("Three rides today.", ((String) received[0].getContent()).trim());
        assertEquals("Taxi Driver <driver@localhost>", received[0].getFrom()[0].toString());
        assertEquals("office@localhost", received[0].getReplyTo()[0].toString());
    }

    @Test
    public void withoutAReplyToAddressRepliesGoToTheSender() throws Exception {
        shiftReport().send();
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Taxi Driver <driver@localhost>", received[0].getReplyTo()[0].toString());
    }
}
