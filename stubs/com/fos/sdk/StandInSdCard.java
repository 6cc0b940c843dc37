/*
 * Part of the stand-in for the camera SDK com.fos.sdk (a native device library that cannot be
 * had): the stand-in camera's SD card and the FTP server the camera runs over it. The card is a
 * folder (system property video.camera.sdDir, default <java.io.tmpdir>/standin-camera-sd) whose
 * recordings lie in IPCamera/<product>_<mac>/record/<type>_<yyyyMMdd>_<HHmmss>.avi, the time in
 * the default time zone. A card without that record folder is given twelve small recordings (3 s,
 * 160x90, 10 frames a second, a key frame each second), one every 30 minutes from 2024-01-01
 * 00:00 local time. The FTP server is Apache FtpServer on 127.0.0.1, port
 * 50021 (system property video.camera.ftpPort), read-only over the card, for the camera's user.
 * As an FTP server should, it takes ABOR while a RETR sends: the data connection is closed, the
 * RETR answers 426 and then the ABOR 226.
 */
package com.fos.sdk;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.DefaultFtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.mina.filter.executor.UnorderedThreadPoolExecutor;

final class StandInSdCard {

    static final String PRODUCT_NAME = "StandInCam";
    static final String MAC = "00A1B2C3D4E5";
    /** Where the camera itself sees the card; record list entries start with it. */
    static final String MOUNT = "/mnt/sd/";
    static final String RECORD_DIR = "IPCamera/" + PRODUCT_NAME + "_" + MAC + "/record";

    private static final String[] TYPES = { "schedule", "MDalarm", "SDalarm" };

    private static FtpServer ftpServer;
    private static String ftpKey;

    private StandInSdCard() {
    }

    static File root() {
        return new File(System.getProperty("video.camera.sdDir",
                new File(System.getProperty("java.io.tmpdir"), "standin-camera-sd").getPath()));
    }

    static File recordDir() {
        return new File(root(), RECORD_DIR);
    }

    private static SimpleDateFormat stampFormat() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss");
    }

    /** True when the card can be used; gives a new card its recordings. */
    static synchronized boolean ready() {
        File dir = recordDir();
        if (dir.isDirectory()) {
            return true;
        }
        if (!dir.mkdirs()) {
            return false;
        }
        try {
            long start = stampFormat().parse("20240101_000000").getTime();
            for (int i = 0; i < 12; i++) {
                String name = TYPES[i % TYPES.length] + "_" + stampFormat().format(start + i * 30 * 60000L) + ".avi";
                StandInMedia.writeAvi(new File(dir, name),
                        StandInMedia.solidRecording(160, 90, 10, 10, 0x2060a0 + i * 0x0a0a00, 30));
            }
            return true;
        } catch (IOException | ParseException e) {
            return false;
        }
    }

    /** Time of a recording from its name, or -1 when the name is not a recording's. */
    static long timeOf(String name) {
        int under = name.indexOf('_');
        int dot = name.lastIndexOf('.');
        if (under <= 0 || dot <= under) {
            return -1;
        }
        try {
            SimpleDateFormat format = stampFormat();
            format.setLenient(false);
            return format.parse(name.substring(under + 1, dot)).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** Camera paths of the recordings from startSec to endSec (inclusive), oldest first. */
    static List<String> recordings(long startSec, long endSec) {
        List<String> names = new ArrayList<>();
        String[] files = recordDir().list();
        if (files != null) {
            for (String name : files) {
                long time = timeOf(name);
                if (time >= 0 && time / 1000 >= startSec && time / 1000 <= endSec) {
                    names.add(name);
                }
            }
        }
        names.sort((a, b) -> Long.compare(timeOf(a), timeOf(b)));
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            paths.add(MOUNT + RECORD_DIR + "/" + name);
        }
        return Collections.unmodifiableList(paths);
    }

    /** The card's file for a name as the app hands it: a camera path, a card path or a bare name. */
    static File resolve(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String rel = name.startsWith(MOUNT) ? name.substring(MOUNT.length()) : name;
        File file = new File(root(), rel);
        if (!file.isFile()) {
            String bare = rel.substring(rel.lastIndexOf('/') + 1);
            file = new File(recordDir(), bare);
            if (!file.isFile()) {
                file = new File(recordDir(), bare + ".avi");
            }
        }
        try {
            // Nothing outside the card.
            String rootPath = root().getCanonicalPath() + File.separator;
            return file.isFile() && file.getCanonicalPath().startsWith(rootPath) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    static int ftpPort() {
        return Integer.getInteger("video.camera.ftpPort", 50021);
    }

    /** Starts (or keeps) the FTP server over the card for the given user; true when it runs. */
    static synchronized boolean startFtp(String user, String password) {
        String key = user + "\n" + password + "\n" + root().getAbsolutePath();
        if (ftpServer != null && !ftpServer.isStopped()) {
            if (key.equals(ftpKey)) {
                return true;
            }
            ftpServer.stop();
        }
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(ftpPort());
            DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
            data.setPassiveAddress("127.0.0.1");
            data.setPassiveExternalAddress("127.0.0.1");
            listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
            serverFactory.addListener("default", listener.createListener());

            PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
            users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
            BaseUser account = new BaseUser();
            account.setName(user);
            account.setPassword(password);
            account.setHomeDirectory(root().getAbsolutePath());
            serverFactory.setUserManager(users.createUserManager());
            serverFactory.getUserManager().save(account);
            serverFactory.getFtplets().put("abort", new DefaultFtplet() {
                @Override
                public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
                    if ("RETR".equals(request.getCommand())) {
                        session.setAttribute("retr", new CountDownLatch(1));
                    } else if ("ABOR".equals(request.getCommand())) {
                        // Cuts a running transfer off and lets its RETR answer (426) before the ABOR.
                        session.getDataConnection().closeDataConnection();
                        CountDownLatch retr = (CountDownLatch) session.getAttribute("retr");
                        try {
                            if (retr != null) {
                                retr.await(5, TimeUnit.SECONDS);
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    return FtpletResult.DEFAULT;
                }

                @Override
                public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) {
                    if ("RETR".equals(request.getCommand())) {
                        ((CountDownLatch) session.getAttribute("retr")).countDown();
                    }
                    return FtpletResult.DEFAULT;
                }
            });

            FtpServer server = serverFactory.createServer();
            // The library's default pool holds a connection's next command until the one running
            // ends; an unordered one lets ABOR reach the ftplet above while RETR sends (a client
            // sends its other commands one at a time, each after the last one's reply).
            Field pool = DefaultFtpServerContext.class.getDeclaredField("threadPoolExecutor");
            pool.setAccessible(true);
            pool.set(((DefaultFtpServer) server).getServerContext(), new UnorderedThreadPoolExecutor(16));
            server.start();
            ftpServer = server;
            ftpKey = key;
            return true;
        } catch (FtpException | ReflectiveOperationException | RuntimeException e) {
            ftpServer = null;
            return false;
        }
    }

    /** Stops the FTP server, if one runs. */
    static synchronized void stopFtp() {
        if (ftpServer != null) {
            ftpServer.stop();
            ftpServer = null;
        }
    }
}
