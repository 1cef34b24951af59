package net.obnevex.jvmon.extension.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JvmOnNotifierFtpTest {

    @Test
    void uploadsTheAlertAsMailFileIntoTheRemoteFolder(@TempDir Path dir) throws Exception {
        Path home = Files.createDirectories(dir.resolve("home/in"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("mon");
        user.setPassword("secret");
        user.setHomeDirectory(home.getParent().toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            int port = factory.getListener("default").getPort();
            NotifierDumpRun.run(dir, "ftp(server:\"localhost\", port:" + port + ", user:\"mon\", password:\"secret\", remoteFolder:\"in\")", null);
            List<Path> uploaded;
            try (Stream<Path> s = Files.list(home)) {
                uploaded = s.toList();
            }
            assertEquals(1, uploaded.size());
            String mail = Files.readString(uploaded.get(0));
            assertTrue(uploaded.get(0).toString().endsWith(".mail") && mail.matches("(?s)JvmOn alert on t/s.* used \\d+ > 1.*"), mail);
        } finally {
            server.stop();
        }
    }

    @Test
    void unreachableServerIsLoggedOnce(@TempDir Path dir) throws Exception {
        String err = NotifierDumpRun.run(dir, "ftp(server:\"localhost\", port:1, user:\"mon\", password:\"secret\", remoteFolder:\"in\")", null);
        assertEquals(1, err.split("Unable to send File to ftp://mon@localhost:1/in/", -1).length - 1, err);
    }
}
