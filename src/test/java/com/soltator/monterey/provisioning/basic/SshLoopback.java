/*
 * Helpers for tests that deploy over ssh to loopback: they detect the sshd, read its port and key
 * from its folder, lay out node homes on the local disk, and inspect what deployments leave
 * behind. assumeSshd probes once and caches the answer for the rest of the JVM, so all later tests
 * skip or run alike. layOutHome copies the shipped scripts and conf, writes JAVA_OPTS, writes a
 * manifest-only jar whose Class-Path lists this JVM's classpath, and links bundles to the build's
 * bundles folder. pid and isRunning then let a test see whether a process started by those scripts
 * is alive.
 */
package com.soltator.monterey.provisioning.basic;

import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.soltator.monterey.osgi.FrameworkLauncher;

/**
 * For the tests that deploy over ssh: the sshd on 127.0.0.1 that .ci/sshd.sh starts (its folder is
 * $MONTEREY_SSHD_DIR, by default /tmp/monterey-sshd), and homes laid out as the build lays out
 * target/homes, except that monterey.jar only names this test's classpath and bundles/ links to
 * the build's bundles.
 */
public class SshLoopback {

    public static final String SSH_USERNAME = "root";

    /**
     * The environment variable wins when it is set; otherwise the fixed default folder is used.
     * The value is read once, at class load.
     */
    private static final File SSHD_DIR = new File(System.getenv("MONTEREY_SSHD_DIR") != null ? System.getenv("MONTEREY_SSHD_DIR") : "/tmp/monterey-sshd");
    /**
     * Null until the first assumeSshd call, then true or false for the rest of the JVM; the
     * method's synchronization guards it.
     */
    private static Boolean reachable;

    /**
     * Skips the calling test when no sshd of .ci/sshd.sh takes a login.
     */
    public static synchronized void assumeSshd() {
        // Both files must exist before a login is tried, because port() throws
        // IllegalStateException when the port file cannot be read.
        if (reachable == null) {
            reachable = new File(SSHD_DIR, "port").isFile() && new File(SSHD_DIR, "id_ed25519").isFile()
                    && new SshableMachine("127.0.0.1", SSH_USERNAME, keyFile(), SshableMachine.HostKeyChecking.NO, port()).isReachable();
        }
        // A false value makes JUnit mark the calling test as skipped, not failed.
        assumeTrue("no sshd on loopback (start one with .ci/sshd.sh)", reachable);
    }

    public static int port() {
        try {
            // The contents are trimmed so a trailing newline does not break the parse; content
            // that is not a number throws NumberFormatException.
            return Integer.parseInt(new String(Files.readAllBytes(new File(SSHD_DIR, "port").toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String keyFile() {
        return new File(SSHD_DIR, "id_ed25519").getPath();
    }

    /**
     * Lays out the home of that name (monterey-manager-node or monterey-network-node) under dir:
     * the scripts and conf shipped in src/main/dist (and conf/management-node for the management
     * node), with a monterey.jar whose manifest names this test's classpath, and javaOpts as
     * JAVA_OPTS in conf/env.sh.
     */
    public static File layOutHome(File dir, String name, String javaOpts) throws IOException {
        // When the build sets the basedir property, it anchors the relative source paths;
        // otherwise the working directory does.
        File basedir = new File(System.getProperty("basedir", "."));
        File home = new File(dir, name);
        copyTree(new File(basedir, "src/main/dist/"+name).toPath(), home.toPath());
        if (name.equals("monterey-manager-node")) {
            // The management-node conf is copied over the home's conf folder and replaces files of
            // the same name.
            copyTree(new File(basedir, "conf/management-node").toPath(), new File(home, "conf").toPath());
        }
        // listFiles returns null when the home has no scripts folder, so this loop would then
        // throw.
        for (File script : new File(home, "scripts").listFiles()) {
            script.setExecutable(true);
        }
        // This overwrites any env.sh copied from the distribution; for example, an empty javaOpts
        // gives JAVA_OPTS="".
        Files.write(new File(home, "conf/env.sh").toPath(), ("JAVA_OPTS=\""+javaOpts+"\"\n").getBytes(StandardCharsets.UTF_8));

        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Each entry becomes an absolute file URI followed by a space, the separator that the
            // manifest Class-Path attribute uses.
            classPath.append(new File(entry).getAbsoluteFile().toURI()).append(' ');
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // trim drops the trailing space the loop leaves.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        new JarOutputStream(new FileOutputStream(new File(home, "monterey.jar")), manifest).close();
        // A symbolic link and not a copy, so the home sees the build's bundles. createSymbolicLink
        // throws if bundles already exists, so a home can be laid out only once per folder.
        Files.createSymbolicLink(new File(home, "bundles").toPath(), FrameworkLauncher.defaultBundlesDir().getAbsoluteFile().toPath());
        return home;
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields a folder before its contents, so each target directory exists
            // before files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, so it still works if from and to
                // belong to different file systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * The process id in that pid file of a home's run/ folder, or 0 if there is none.
     */
    public static int pid(File home, String pidFile) throws IOException {
        File file = new File(home, "run/"+pidFile);
        // A missing pid file gives 0, and isRunning treats 0 as not running.
        return file.isFile() ? Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : 0;
    }

    public static boolean isRunning(int pid) {
        // This relies on the /proc folder; an id of 0 or below always counts as not running.
        return pid > 0 && new File("/proc/"+pid).exists();
    }

    /**
     * A new key pair in dir that the sshd does not accept; returns the private key's path.
     */
    public static String unauthorisedKey(File dir) throws IOException, InterruptedException {
        File key = new File(dir, "unauthorised_key");
        // The key has an empty passphrase and is never added to the sshd's accepted keys, so
        // logins with it are refused.
        Process p = new ProcessBuilder(Arrays.asList("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.getPath())).inheritIO().start();
        // A non-zero exit code from ssh-keygen is turned into an IOException.
        if (p.waitFor() != 0) throw new IOException("ssh-keygen failed");
        return key.getPath();
    }
}
