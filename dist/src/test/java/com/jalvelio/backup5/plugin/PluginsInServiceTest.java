package com.jalvelio.backup5.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvelio.backup5.service.Service;
import com.renterex.fileutils.AbstractFileLogger;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.BackupEvent;
import com.renterex.fileutils.BackupProcessor;
import com.renterex.shared.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.CreateRequest;
import org.renterex.lbp.server.LocalServer;
import org.subethamail.wiser.Wiser;

/**
 * The three plug-ins as the service loads them from plugins/*.jar: the report plug-in mails after
 * the end of a service backup (BackupEvent.EPILOGUE, which BackupTask fires), the discovery plug-in answers a UDP
 * request, and the system state plug-in, switched off in the settings, is not initialised.
 */
public class PluginsInServiceTest {

    private static Wiser smtp;
    private static Service service;

    @BeforeClass
    public static void startService() throws Exception {
        new File("connection.properties").delete();
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Properties p = new Properties();
        p.setProperty("service.port", String.valueOf(free.getLocalPort()));
        free.close();
        p.setProperty("notify.mail", "true");
        p.setProperty("notify.mail.success", "true");
        p.setProperty("notify.smtp.server", "127.0.0.1");
        p.setProperty("notify.mail.tofield", "admin@localhost");
        p.setProperty("notify.mail.fromfield", "backup@localhost");
        p.setProperty("plugins.enabled.uid.25", "false");
        p.setProperty("backup.filters.force_initial", "true");
        FileOutputStream out = new FileOutputStream("a5backup.properties");
        p.store(out, null);
        out.close();
        // the plug-in has no port setting: JavaMail's SMTP port 25
        smtp = new Wiser();
        smtp.getServer().setBindAddress(InetAddress.getByName("127.0.0.1"));
        smtp.setPort(25);
        smtp.start();
        service = new Service(new String[0]);
    }

    @AfterClass
    public static void stop() {
        smtp.stop();
    }

    private static Plugin plugin(String hexUID) {
        Iterator it = BackupCoreFactory.getContext().getPluginList().iterator();
        while (it.hasNext()) {
            Plugin p = (Plugin) it.next();
            if (p.getHexUID().equals(hexUID))
                return p;
        }
        return null;
    }

    private static BackupProcessor processor(final List lines) {
        BackupProcessor processor = BackupCoreFactory.getBackupProcessor(0);
        processor.setLogger(new AbstractFileLogger(null) {
            public void prlog(String msg) { lines.add(msg); }
            public void prlogErr(String msg) { lines.add(msg); }
            public void prlogWarn(String msg) { lines.add(msg); }
        });
        return processor;
    }

    @Test(timeout = 120000)
    public void reportMailedAtBackupEnd() throws Exception {
        LocalServer.start();
        Properties account = BackupCoreFactory.getAccountSettings();
        account.setProperty("suser", "report");
        account.setProperty("spass", "secret");
        account.setProperty("skey", "report key 123");
        account.setProperty("lan", "on");
        BackupCoreFactory.saveAccountSettings();
        assertEquals(0, LocalServer.run(ClientThread.NEW_GROUPUSER_COMMAND, new CreateRequest(null), account));
        File src = java.nio.file.Files.createTempDirectory(new File(System.getProperty("user.dir")).toPath(), "report").toFile();
        FileOutputStream out = new FileOutputStream(new File(src, "a.txt"));
        out.write(new byte[5120]);
        out.close();
        // no selection yet: the backup task selects what filters.txt names
        Files.getFile(Files.DEFAULT_SET_FILE).delete();
        FileWriter filters = new FileWriter(Files.getFile(Files.FILTER_SETUP_FILE));
        filters.write(src.getPath() + "=*\n");
        filters.close();

        service.backupNow();
        while (smtp.getMessages().isEmpty())
            Thread.sleep(200);

        MimeMessage mail = smtp.getMessages().get(0).getMimeMessage();
        assertEquals("Backup Completed [report]", mail.getSubject());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        mail.writeTo(body);
        // the new files (the folders on the way and a.txt) hold the 5 KB of a.txt
        assertTrue(body.toString(), body.toString().matches("(?s).*New files: \\d+, 5.0 KB before.*"));
    }

    @Test
    public void discoveryAnswersRsvp() throws Exception {
        Plugin discovery = plugin("256");
        Field port = discovery.getClass().getDeclaredField("port");
        port.setAccessible(true);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        DatagramSocket s = new DatagramSocket(0, local);
        s.setSoTimeout(5000);
        byte[] rq = ("command=RSVP\nreplyto=127.0.0.1\ntransport=udp\nport=" + s.getLocalPort() + "\n").getBytes();
        s.send(new DatagramPacket(rq, rq.length, local, port.getInt(discovery)));
        DatagramPacket reply = new DatagramPacket(new byte[512], 512);
        s.receive(reply);
        s.close();
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(reply.getData()));
        assertEquals("RSVP", props.getProperty("reply"));
        assertEquals("V5.0.2", props.getProperty("appver"));
        assertNotNull(props.getProperty("taskid"));
    }

    @Test
    public void disabledPluginNotInitialised() throws Exception {
        assertNotNull(plugin("25"));
        List lines = new ArrayList();
        BackupCoreFactory.fireProgressEvent(new BackupEvent(processor(lines), BackupEvent.BACKUP_START));
        assertEquals(new ArrayList(), lines);
    }
}
