/*
 * Sends one plain-text email over authenticated SMTP with STARTTLS. Callers fill a Builder, whose
 * setters store strings in a private Config and return the builder for chaining. Builder.send then
 * passes that Config to the static send, which turns it into session properties, a password
 * authenticator and a MimeMessage before handing it to Transport. Nothing is kept between sends,
 * and each call opens its own Session.
 */
package com.ralnotec.common;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailSender {

    /**
     * Private, so the class is never instantiated; it is reached only through Builder or the
     * package-level send.
     */
    private EmailSender() {
        super();
    }

    /**
     * Each builder owns one Config, so calling send again resends the current values, and setters
     * called afterwards only affect later sends.
     */
    public static class Builder {
        private final Config config = new Config();

        public Builder setUsername(String username) {
            config.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            config.password = password;
            return this;
        }

        public Builder setHost(String host) {
            config.host = host;
            return this;
        }

        public Builder setPort(String port) {
            config.port = port;
            return this;
        }

        public Builder setFromAddress(String fromAddress) {
            config.fromAddress = fromAddress;
            return this;
        }

        public Builder setFromName(String fromName) {
            config.fromName = fromName;
            return this;
        }

        public Builder setToAddress(String toAddress) {
            config.toAddress = toAddress;
            return this;
        }

        public Builder setReplyToAddress(String replyToAddress) {
            config.replyToAddress = replyToAddress;
            return this;
        }

        public Builder setSubject(String subject) {
            config.subject = subject;
            return this;
        }

        public Builder setBody(String body) {
            config.body = body;
            return this;
        }

        /**
         * Runs the whole SMTP exchange on the calling thread and reports failures through the
         * declared exceptions rather than a return value.
         */
        public void send() throws AddressException, UnsupportedEncodingException, MessagingException {
            EmailSender.send(config);
        }

    }

    static void send(final Config config) throws AddressException, MessagingException, UnsupportedEncodingException {
        //Config mail
        Properties props = new Properties();
        // Properties is a Hashtable, so a null host or port throws NullPointerException here; both
        // setters must be called before send.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.host", config.host);
        props.put("mail.smtp.port", config.port);

        // getInstance builds a fresh Session each time, and the authenticator reads username and
        // password from config when the transport asks for them.
        Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(config.username, config.password);
                    }
                });

        Message message = new MimeMessage(session);
        // The from name is encoded as the personal part of the address, which is where
        // UnsupportedEncodingException can come from.
        message.setFrom(new InternetAddress(config.fromAddress, config.fromName));
        // parse accepts a comma-separated list, so one toAddress string can name several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(config.toAddress));
        message.setSubject(config.subject);
        message.setText(config.body);
        // The reply-to value is parsed the same way as the recipient list. Without one, replies go
        // to the sender.
        if (config.replyToAddress != null) {
            message.setReplyTo(InternetAddress.parse(config.replyToAddress));
        }

        Transport.send(message);
    }

    private static class Config {
        public String username;
        public String password;
        public String host;
        public String port;
        public String fromAddress;
        public String fromName;
        public String toAddress;
        public String replyToAddress;
        public String subject;
        public String body;
    }


}
