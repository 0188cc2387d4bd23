/*
 * Runs the console driver TestClass in a child JVM wired by system properties to a local
 * CloudServiceStandIn server, an FTP directory and a flash image, feeds it a typed command script
 * and checks what it printed. Output and errors are captured in one file that is read after the
 * child ends. The second test makes the web service unreachable so social sign-in fails, then
 * counts the login menus printed.
 */
package com.talviren.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gardenia.gpsmastersdk.ftp.FtpServed;

import standin.CloudServiceStandIn;
import watchsim.FlashImage;

/** The console driver started by its main, in its own JVM (command 0 ends the JVM), typed at like a user. */
class TestClassTest {

    @TempDir
    Path dir;

    @Test
    void typedCommandsLogInRetrieveSurfsSyncCheckUploadUpdateAgpsAndFirmwareAndExit() throws Exception {
        // Port 0 is passed and the listening port is read back with getPort to build every URL the
        // child gets.
        CloudServiceStandIn cloud = new CloudServiceStandIn(0, "stubs/cloud-users.json");
        try {
            String base = "http://127.0.0.1:" + cloud.getPort();
            Path image = Files.write(dir.resolve("flash.img"), FlashImage.twoSessions());
            Path output = dir.resolve("console.txt");
            Path served = Files.createDirectories(dir.resolve("ftp"));
            FtpServed.start(served);
            // The expiry asserted later is seven days after the server time written here.
            FtpServed.put(served, "/AGPS/datetime.txt", "2026-12-17 08:00\r\n".getBytes());
            FtpServed.put(served, "/AGPS/rtAssistance.bin", FtpServed.bytes(600, 3));
            FtpServed.firmware(served, "100.401", FtpServed.bytes(7000, 3), FtpServed.bytes(4000, 5));
            // The child runs with this JVM's java binary and classpath; ftp.server and
            // java.io.tmpdir are forwarded unchanged, and stderr is merged so exceptions land in
            // the assertion messages.
            Process driver = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Dwatch.flash=" + image,
                    "-Dwebservice.base=" + base + "/v1/", "-Dftp.server=" + System.getProperty("ftp.server"),
                    "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), "-Dfacebook.base=" + base + "/fb", TestClass.class.getName())
                    .redirectErrorStream(true).redirectOutput(output.toFile()).start();
            // login 2, an empty line, a wrong password, then the right one; an invalid command; surfs; sync
            // check; upload surf 1; sync check again; AGPS update; firmware update; exit
            driver.getOutputStream().write("2\n\nkai@example.org\nwrong\nkai@example.org\nsurf1234\n9\n3\n4\n5\n1\n4\n1\n2\n0\n".getBytes());
            // The whole script is sent at once and must be flushed, or the child waits for input
            // that never arrives.
            driver.getOutputStream().flush();
            boolean ended = driver.waitFor(120, TimeUnit.SECONDS);
            // Read before the forced destroy so that a timeout still reports everything printed so
            // far.
            String console = Files.readString(output);
            driver.destroyForcibly();
            assertTrue(ended, console);
            // Reached only once the child has ended, since exitValue throws for a running process.
            assertEquals(0, driver.exitValue());

            assertTrue(console.contains("Unable to login. Please try again."), console);
            assertTrue(console.contains("Log in successful. Waiting for watch connection..."), console);
            assertTrue(console.contains("Logged in as Kai Ahina"), console);
            assertTrue(console.contains("Invalid command entered, please try again"), console);
            assertTrue(console.contains("2: Watch Surf ID: 20240616070000"), console);
            // Matched literally, including the space before the first line break and the trailing
            // newline.
            assertTrue(console.contains("The following surfs require uploading: \nID: 20240615084530\nID: 20240616070000\n"), console);
            assertTrue(console.contains("+++SINGLE SURF UPLOAD COMPLETE+++"), console);
            // the uploaded surf is in the cloud now, so the second check names only the other one
            assertTrue(console.contains("The following surfs require uploading: \nID: 20240616070000\n"), console);
            assertTrue(console.contains("AGPS updated. New AGPS expiry date: 2026-12-24"), console);
            assertTrue(console.contains("New firmware available. Downloading firmware update from server"), console);
            int[] writing = Pattern.compile("Transferring firmware to watch \\((\\d+)% completed\\)").matcher(console).results()
                    .mapToInt(found -> Integer.parseInt(found.group(1))).toArray();
            // Needs at least two progress lines and a last percentage above the first, e.g. 10
            // then 100; a single line fails.
            assertTrue(writing.length > 1 && writing[writing.length - 1] > writing[0], "progress while the firmware is written\n" + console);
            assertTrue(console.contains("Firmware updated"), console);
            assertTrue(console.contains("Bye now!"), console);
        } finally {
            cloud.stop();
        }
    }

    @Test
    void failedSocialSignInShowsTheLoginMethodsAgain() throws Exception {
        CloudServiceStandIn cloud = new CloudServiceStandIn(0, "stubs/cloud-users.json");
        Path output = dir.resolve("console.txt");
        // the sign-in succeeds, the web service is not there: auth/login_facebook fails
        Process driver = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dwebservice.base=http://127.0.0.1:9/v1/",
                "-Dfacebook.base=http://127.0.0.1:" + cloud.getPort() + "/fb", TestClass.class.getName())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // The child is still waiting at the login menu when the checks run, so the finally
        // destroys it.
        try {
            driver.getOutputStream().write("1\n".getBytes());
            driver.getOutputStream().flush();
            // Polls every 100 ms for up to 60 s; if the failure text never shows, the count below
            // still runs and decides.
            for (int i = 0; i < 600 && !Files.readString(output).contains("Facebook login failed."); i++) {
                Thread.sleep(100);
            }
            // One more second lets the menu printed after the failure reach the file.
            Thread.sleep(1000);
            String console = Files.readString(output);
            // Limit -1 keeps a trailing empty piece, so a prompt at the very end is counted; 2
            // means the first menu plus one reprint.
            assertEquals(2, console.split("Select your login method:", -1).length - 1, console);
        } finally {
            driver.destroyForcibly();
            cloud.stop();
        }
    }
}
