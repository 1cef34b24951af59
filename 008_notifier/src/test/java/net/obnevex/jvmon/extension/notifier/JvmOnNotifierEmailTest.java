package net.obnevex.jvmon.extension.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

class JvmOnNotifierEmailTest {

    @Test
    void mailsTheAlertOverSmtpAfterTheConfigureTimeTest(@TempDir Path dir) throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.setUser("mon@localhost", "mon@localhost", "secret");
        smtp.start();
        try {
            NotifierDumpRun.run(dir, "email(server:\"localhost\", port:\"" + smtp.getSmtp().getPort() + "\", smtpAuth:\"true\","
                    + " user:\"mon@localhost\", password:\"secret\", to:\"ops@localhost\", sendTest:true)", null);
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            MimeMessage[] mails = smtp.getReceivedMessages();
            MimeMessage alert = "TEST-EMAIL".equals(mails[0].getSubject()) ? mails[1] : mails[0];
            assertEquals("TEST-EMAIL", (alert == mails[0] ? mails[1] : mails[0]).getSubject());
            String body = GreenMailUtil.getBody(alert);
            assertTrue(alert.getSubject().startsWith("JvmOn alert t/s"), alert.getSubject());
            assertTrue(alert.getContentType().startsWith("text/html") && body.matches("(?s)<html>.* used \\d+ > 1.*"), body);
            try (Stream<Path> s = Files.walk(dir.resolve("events/email"))) {
                List<String> files = s.map(p -> p.getFileName().toString()).toList();
                assertTrue(files.contains("email-content.html") && files.contains("email-log.log"), files::toString);
            }
        } finally {
            smtp.stop();
        }
    }

    @Test
    void unreachableServerIsLoggedOnce(@TempDir Path dir) throws Exception {
        String err = NotifierDumpRun.run(dir, "email(server:\"localhost\", port:\"1\", to:\"ops@localhost\")", "SEND EMAIL");
        assertEquals(1, err.split("ERROR SEND EMAIL", -1).length - 1, err);
    }
}
