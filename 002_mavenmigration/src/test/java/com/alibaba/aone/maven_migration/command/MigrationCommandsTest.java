/*
 * Runs each migration subcommand end to end through picocli, as the program's start does. Each
 * test starts a RepositoryServer on a free port over a temp folder whose top folders are
 * repositories: the sources that the test seeds, and target, which every run uploads to. Helpers
 * seed Maven and npm layouts and capture standard error as the run's log. A folder is flattened
 * into a sorted map from path to text, so source and target trees can be compared whole.
 */
package com.alibaba.aone.maven_migration.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;
import stubs.RepositoryServer;

/**
 * Each subcommand run as the program's start runs it, against the stand-in servers of stubs/.
 */
class MigrationCommandsTest {

    /**
     * Source credentials the server accepts. The target password is passed on its own, so one test
     * can make only the target login fail.
     */
    private static final String[] SOURCE = {"--source-repo-username", "admin", "--source-repo-password", "secret"};

    @TempDir
    Path data;

    private RepositoryServer server;
    private String url;

    @BeforeEach
    void start() throws IOException {
        // The server answers only for top folders that exist as directories, so the target must be
        // created before any upload.
        Files.createDirectories(data.resolve("target"));
        // Port 0 makes the server pick a free port, which getPort then reads back for the URLs.
        server = new RepositoryServer(0, data, "admin", "secret");
        url = "http://127.0.0.1:" + server.getPort();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Runs the program with the given arguments and the target repository's, and returns its log.
     */
    private String migrate(String password, String... args) {
        // The target options always go after the test's own arguments.
        String[] all = Stream.concat(Stream.of(args), Stream.of("--target-repo-url", url + "/repository/target",
                "--target-repo-username", "admin", "--target-repo-password", password)).toArray(String[]::new);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer and put back in finally, even when the exit-code
        // assertion fails, so later tests do not write into a dead buffer.
        System.setErr(new PrintStream(log, true));
        try {
            // Every run must exit with 0, including those that log an authentication error or a
            // refused option. The tests tell outcomes apart only by log text and files.
            assertEquals(0, new CommandLine(new ParentCommand()).execute(all));
        } finally {
            System.setErr(err);
        }
        // The captured log is echoed to the real stream, so it still shows in the test output.
        err.print(log);
        return log.toString();
    }

    private static String[] with(String[] source, String... args) {
        // The test's args come first, so the subcommand name leads, and the source credentials
        // follow it.
        return Stream.concat(Stream.of(args), Stream.of(source)).toArray(String[]::new);
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Jar and pom of lib0 .. lib(n-1), under com.acme for even and org.other for odd numbers.
     */
    private static void seedMaven(Path repo, int artifacts) throws IOException {
        for (int i = 0; i < artifacts; i++) {
            // For i = 1 this gives org/other/lib1/1.0/lib1-1.0. before the jar or pom extension is
            // added.
            String folder = (i % 2 == 0 ? "com/acme/lib" : "org/other/lib") + i + "/1.0/lib" + i + "-1.0.";
            write(repo.resolve(folder + "jar"), "jar " + i);
            write(repo.resolve(folder + "pom"), "<project>" + i + "</project>");
        }
    }

    /**
     * Versions 1.0.0 and 2.0.0 with their tarballs, and 0.6.0, visited first, whose tarball is missing.
     */
    private static void seedNpm(Path repo, String... packages) throws IOException {
        for (String name : packages) {
            // The 0.6.0 entry points at a tarball that is never written. A migration must get past
            // it, and assertNpmPublished expects only 1.0.0 and 2.0.0 on the target.
            JSONObject versions = JSON.parseObject("{\"0.6.0\":{\"dist\":{\"tarball\":\"" + name + "-0.6.0.tgz\"}}}");
            for (String version : new String[] {"1.0.0", "2.0.0"}) {
                write(repo.resolve(name + "/-/" + name + "-" + version + ".tgz"), "tarball " + name + version);
                versions.put(version, JSON.parseObject("{\"name\":\"" + name + "\",\"version\":\"" + version
                        + "\",\"dist\":{\"tarball\":\"" + name + "-" + version + ".tgz\"}}"));
            }
            // The non-ASCII description checks that text encoding survives the copy, and
            // assertNpmPublished compares it exactly.
            write(repo.resolve(name + "/package.json"), "{\"name\":\"" + name + "\",\"description\":\"问候 " + name
                    + "\",\"versions\":" + versions + "}");
        }
    }

    /**
     * Path relative to the folder, mapped to the file's text.
     */
    private static Map<String, String> contents(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            Map<String, String> contents = new TreeMap<>();
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Backslashes become '/', so the keys match on Windows too.
                contents.put(folder.relativize(file).toString().replace('\\', '/'), Files.readString(file));
            }
            return contents;
        }
    }

    private void assertNpmPublished(Path source, String... packages) throws IOException {
        Path target = data.resolve("target");
        for (String name : packages) {
            JSONObject metadata = JSON.parseObject(Files.readString(target.resolve(name + "/package.json")));
            assertEquals("问候 " + name, metadata.getString("description"));
            JSONObject versions = metadata.getJSONObject("versions");
            assertEquals(Set.of("1.0.0", "2.0.0"), versions.keySet());
            for (String version : versions.keySet()) {
                String file = name + "/-/" + name + "-" + version + ".tgz";
                // The published tarball URL must point into the target repository, not back at the
                // source.
                assertEquals(url + "/repository/target/" + file,
                        versions.getJSONObject(version).getJSONObject("dist").getString("tarball"));
                assertEquals(Files.readString(source.resolve(file)), Files.readString(target.resolve(file)));
            }
        }
    }

    @Test
    void migrateCopiesLocalRepositoryAndRenamesMetadata() throws IOException {
        Path m2 = data.resolve("m2");
        seedMaven(m2, 2);
        // A metadata file with a repository id suffix is expected to arrive as plain
        // maven-metadata.xml, and _remote.repositories is expected to be left out. The name with a
        // literal %2B must keep its exact spelling.
        write(m2.resolve("com/acme/lib0/maven-metadata-central.xml"), "<metadata/>");
        write(m2.resolve("com/acme/lib0/1.0/_remote.repositories"), "remote");
        write(m2.resolve("com/acme/lib0/1.0/lib0-1.0-a%2Bb.jar"), "percent");
        Map<String, String> expected = contents(m2);
        expected.remove("com/acme/lib0/1.0/_remote.repositories");
        expected.put("com/acme/lib0/maven-metadata.xml", expected.remove("com/acme/lib0/maven-metadata-central.xml"));

        assertTrue(migrate("secret", "migrate", "--source-dir", m2.toString()).contains("migration is finished"));
        assertEquals(expected, contents(data.resolve("target")));
    }

    @Test
    void migrateNexusFollowsEveryPage() throws IOException {
        // 13 files: two pages of the listing, and one file without a maven2 block.
        seedMaven(data.resolve("nexus"), 6);
        write(data.resolve("nexus/com/acme/lib0/maven-metadata.xml"), "<metadata/>");

        // The host is given with a trailing '/' here and without one in other tests, so both forms
        // must work.
        migrate("secret", with(SOURCE, "migrateNexus", "--nexus-host", url + "/", "--source-repo-id", "nexus"));
        // The target must hold exactly the source's files, the metadata file included.
        assertEquals(contents(data.resolve("nexus")), contents(data.resolve("target")));
    }

    @Test
    void migrateNexusNpmPublishesEveryVersion() throws IOException {
        seedNpm(data.resolve("nexus-npm"), "lodash", "left-pad");

        migrate("secret", with(SOURCE, "migrateNexusNpm", "--nexus-host", url, "--source-repo-id", "nexus-npm"));
        assertNpmPublished(data.resolve("nexus-npm"), "lodash", "left-pad");
    }

    @Test
    void migrateNpmPublishesTheListedPackages() throws IOException {
        seedNpm(data.resolve("npm"), "lodash", "left-pad", "not-listed");

        // not-listed is seeded but left out of --package-list, so only the listed packages may
        // arrive.
        migrate("secret", with(SOURCE, "migrateNpm", "--source-repo-url", url + "/repository/npm",
                "--package-list", "lodash,left-pad"));
        assertNpmPublished(data.resolve("npm"), "lodash", "left-pad");
        assertFalse(Files.exists(data.resolve("target/not-listed")));
    }

    @Test
    void migrateArtifactoryCopiesTheRepository() throws IOException {
        seedMaven(data.resolve("arti"), 3);
        // A literal %2B in a file name must reach the target under the same name, not as '+'.
        write(data.resolve("arti/com/acme/lib0/1.0/lib0-1.0-a%2Bb.jar"), "percent");

        migrate("secret", with(SOURCE, "migrateArtifactory", "--artifactory-host", url + "/artifactory",
                "--source-repo-id", "arti"));
        assertEquals(contents(data.resolve("arti")), contents(data.resolve("target")));
    }

    @Test
    void excludedGroupIsSkipped() throws IOException {
        seedMaven(data.resolve("arti"), 2);

        // --exclude org.other drops lib1, the odd-numbered artifact, by groupId prefix, and leaves
        // lib0 whole.
        migrate("secret", with(SOURCE, "migrateArtifactory", "--artifactory-host", url + "/artifactory",
                "--source-repo-id", "arti", "--exclude", "org.other"));
        assertEquals(Set.of("com/acme/lib0/1.0/lib0-1.0.jar", "com/acme/lib0/1.0/lib0-1.0.pom"),
                contents(data.resolve("target")).keySet());
    }

    @Test
    void wrongTargetPasswordStopsBeforeTheMigration() throws IOException {
        seedMaven(data.resolve("nexus"), 1);

        // Only the target password is wrong. The log must show the target check failing, and the
        // migration must not start.
        String log = migrate("wrong", with(SOURCE, "migrateNexus", "--nexus-host", url, "--source-repo-id", "nexus"));
        assertTrue(log.contains("target repo authentication fail"));
        assertFalse(log.contains("start the migration."));
    }

    @Test
    void emptySourceDirIsRefused() {
        // An empty --source-dir must be refused with an error in the log, while the exit code is
        // still 0.
        String log = migrate("secret", "migrate", "--source-dir", "");
        assertTrue(log.contains("error: --source-dir is required"));
        assertFalse(log.contains("start the migration."));
    }

    @Test
    void dryrunUploadsNothing() throws IOException {
        seedMaven(data.resolve("maven"), 2);
        seedNpm(data.resolve("npm"), "lodash");

        // All five subcommands run with --dryrun against seeded sources, and after them the target
        // must still be empty.
        migrate("secret", "migrate", "--dryrun", "--source-dir", data.resolve("maven").toString());
        migrate("secret", with(SOURCE, "migrateNexus", "--dryrun", "--nexus-host", url, "--source-repo-id", "maven"));
        migrate("secret", with(SOURCE, "migrateArtifactory", "--dryrun", "--artifactory-host", url + "/artifactory",
                "--source-repo-id", "maven"));
        migrate("secret", with(SOURCE, "migrateNexusNpm", "--dryrun", "--nexus-host", url, "--source-repo-id", "npm"));
        migrate("secret", with(SOURCE, "migrateNpm", "--dryrun", "--source-repo-url", url + "/repository/npm",
                "--package-list", "lodash"));
        assertTrue(contents(data.resolve("target")).isEmpty());
    }
}
