/*
 * Stand-in for the AGPS and firmware FTP servers (ftp.devicevendor.example, www.agps-server.example,
 * firmware.example): Apache FtpServer on 127.0.0.1, serving one folder read-only to the logins the
 * code uses. Point the code at it with -Dftp.server=127.0.0.1:<port>.
 */
package standin;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;

public class FtpStandIn {

    /** The logins in the code: Testing's AGPS and firmware pages, FtpFirmware, FTPBLE, and 003's AGPS and firmware. */
    static final Map<String, Set<String>> LOGINS = Map.of(
            "AGPS_USERNAME", Set.of("FTP_PASSWORD"),
            "FTP_USERNAME", Set.of("FTP_PASSWORD"),
            "user", Set.of("PASSWORD_PLACEHOLDER", "<FTP_PASSWORD>"));

    /** Usage: FtpStandIn <folder> [port, default 2121] */
    public static void main(String[] args) throws Exception {
        int port = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2121);
        System.out.println("FTP stand-in serving " + new File(args[0]).getAbsolutePath() + " on 127.0.0.1:" + port);
    }

    /** Starts serving root on 127.0.0.1:port (0: any free port) and returns the port. */
    public static int start(File root, int port) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        serverFactory.setUserManager(new Logins(root.getAbsolutePath()));
        FtpServer server = serverFactory.createServer();
        server.start();
        return serverFactory.getListener("default").getPort();
    }

    static class Logins implements UserManager {
        private final String home;

        Logins(String home) {
            this.home = home;
        }

        public User authenticate(Authentication auth) throws AuthenticationFailedException {
            if (auth instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) auth;
                if (LOGINS.getOrDefault(login.getUsername(), Set.of()).contains(login.getPassword())) {
                    return getUserByName(login.getUsername());
                }
            }
            throw new AuthenticationFailedException("bad login");
        }

        public User getUserByName(String name) {
            if (!LOGINS.containsKey(name)) {
                return null;
            }
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setHomeDirectory(home);
            // No WritePermission is granted, so Apache FtpServer refuses uploads, deletes and
            // renames, and limits of 0 in these two permissions leave logins and transfer rate
            // unlimited.
            user.setAuthorities(List.of(new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
            return user;
        }

        public String[] getAllUserNames() {
            return LOGINS.keySet().toArray(new String[0]);
        }

        public boolean doesExist(String name) {
            return LOGINS.containsKey(name);
        }

        public void delete(String name) {
            throw new UnsupportedOperationException();
        }

        public void save(User user) {
            throw new UnsupportedOperationException();
        }

        public String getAdminName() {
            return "admin";
        }

        public boolean isAdmin(String name) {
            return false;
        }
    }
}
