/*
 * Stand-in for the car audio device's FTP server (port 21 on the device; not rebuilt here), which
 * the app's transfer tasks (app.transfer.*, app.ftp.FtpClient) use to list, upload, download,
 * rename and delete files on the internal disk and the USB disks. Served by Apache FtpServer over
 * the stand-in's media folder (its root holds internal/ and usbN/), one user with write rights
 * (AppContext.FTP_USER / FTP_PASSWD by default), control and passive data ports on 127.0.0.1 only,
 * active mode off.
 */
package stubs.device;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class FtpService {

    private final FtpServer server;
    private final Listener listener;

    FtpService(File root, int port, String passivePorts, String user, String password) throws IOException {
        FtpServerFactory sf = new FtpServerFactory();

        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress(DeviceStandIn.HOST);
        dc.setPassiveExternalAddress(DeviceStandIn.HOST);
        dc.setPassivePorts(passivePorts);
        dc.setActiveEnabled(false);

        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress(DeviceStandIn.HOST);
        lf.setPort(port);
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        listener = lf.createListener();
        sf.addListener("default", listener);

        ConnectionConfigFactory cc = new ConnectionConfigFactory();
        cc.setAnonymousLoginEnabled(false);
        cc.setMaxLogins(100);
        cc.setMaxThreads(0);
        sf.setConnectionConfig(cc.createConnectionConfig());

        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager um = umf.createUserManager();
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(root.getAbsolutePath());
        u.setEnabled(true);
        u.setMaxIdleTime(0);
        List<Authority> auth = new ArrayList<>();
        auth.add(new WritePermission());
        auth.add(new ConcurrentLoginPermission(0, 0));
        u.setAuthorities(auth);
        try {
            um.save(u);
        } catch (FtpException e) {
            throw new IOException(e);
        }
        sf.setUserManager(um);

        // The device's server removes an empty folder with rmdir(), also when it is the session's
        // working folder (DeleteTask lists a folder, which enters it, then removes it); Apache
        // FtpServer's RMD refuses that one, so the session steps up to the parent first.
        sf.getFtplets().put("rmdir-working-folder", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if ("RMD".equals(request.getCommand()) && request.hasArgument()) {
                    FtpFile target = session.getFileSystemView().getFile(request.getArgument());
                    if (target != null && target.equals(session.getFileSystemView().getWorkingDirectory())) {
                        session.getFileSystemView().changeWorkingDirectory("..");
                    }
                }
                return super.beforeCommand(session, request);
            }
        });

        NativeFileSystemFactory fs = new NativeFileSystemFactory();
        fs.setCreateHome(true);
        sf.setFileSystem(fs);

        server = sf.createServer();
        try {
            server.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    int port() {
        return listener.getPort();
    }

    void stop() {
        server.stop();
    }
}
