/*
 * Splits a repository-relative path on '/' and reads it from the end. The file name first loses
 * one checksum suffix and then a .asc signature suffix, and the remaining name picks either the
 * metadata branch or the artifact branch. Metadata takes its artifactId from the parent folder, or
 * from the grandparent when the parent is a snapshot version. An artifact needs artifactId and
 * version folders and a file name that repeats them, and a deployed snapshot name is turned back
 * into its version, build number and UTC epoch millis. A path that fits neither layout gives null.
 */
package com.alibaba.aone.maven_migration.util;

import com.alibaba.aone.maven_migration.model.MavenArtifactPath;
import com.alibaba.aone.maven_migration.model.MavenArtifactPath.HashType;
import com.alibaba.aone.maven_migration.model.MavenArtifactPath.SignatureType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads repository-relative paths in the Maven 2 layout:
 * group/path/artifactId/version/artifactId-version[-classifier].extension[.asc][.hash], and
 * group/path/artifactId[/version]/maven-metadata[-repoId].xml[.hash].
 */
public class MavenArtifactPathUtil {

    /**
     * The optional suffix takes no '/', and matches() must cover the whole name, so
     * maven-metadata-central.xml matches while maven-metadata.xml.sha1 does not.
     */
    private static final Pattern METADATA_FILE = Pattern.compile("maven-metadata(-[^/]+)?\\.xml");

    /**
     * What a deployed snapshot's file name holds in place of "SNAPSHOT": time stamp and build number.
     */
    private static final Pattern SNAPSHOT_STAMP = Pattern.compile("^(\\d{8}\\.\\d{6})-(\\d+)");

    /**
     * True when the file name is maven-metadata.xml or maven-metadata-[id].xml; false for their
     * checksum and signature files.
     */
    public static boolean isMetadataFile(String path) {
        // The leading '/' makes a bare file name with no folder still come back as its own last
        // segment, because substringAfterLast gives an empty string when the separator is missing.
        return path != null && METADATA_FILE.matcher(StringUtils.substringAfterLast("/" + path, "/")).matches();
    }

    /**
     * Returns null when the path is not a Maven artifact or metadata file.
     */
    public static MavenArtifactPath parseMavenArtifactPath(String path) {
        // defaultString turns null into an empty path, which has no segments and so gives null
        // below. split drops empty tokens, so a leading or doubled '/' adds no folder.
        String[] segments = StringUtils.split(StringUtils.defaultString(path), '/');
        // Group, artifact and file are the least any layout needs.
        if (segments.length < 3) {
            return null;
        }
        String filename = segments[segments.length - 1];
        // Checksum suffix first, then signature: x.jar.asc.sha1 is the checksum of the signature.
        String name = filename;
        HashType hashType = null;
        // Only one checksum suffix is removed: the loop stops at the first HashType whose name
        // ends the file name.
        for (HashType type : HashType.values()) {
            if (name.endsWith("." + type.name())) {
                hashType = type;
                name = StringUtils.removeEnd(name, "." + type.name());
                break;
            }
        }
        SignatureType signatureType = null;
        if (name.endsWith("." + SignatureType.gpg)) {
            signatureType = SignatureType.gpg;
            name = StringUtils.removeEnd(name, "." + SignatureType.gpg);
        }

        if (isMetadataFile(name)) {
            // Metadata sits in the artifact folder, or in a snapshot's version folder.
            int artifactIndex = segments.length - 2;
            String version = null;
            // For com/acme/lib/1.0-SNAPSHOT/maven-metadata.xml the parent 1.0-SNAPSHOT becomes the
            // version, and lib, one folder up, becomes the artifactId.
            if (VersionUtils.isSnapshot(segments[artifactIndex])) {
                version = segments[artifactIndex];
                artifactIndex--;
            }
            // At least one group folder must stay before the artifact, so
            // lib/1.0-SNAPSHOT/maven-metadata.xml is refused here.
            if (artifactIndex < 1) {
                return null;
            }
            return new MavenArtifactPath(path, filename, groupId(segments, artifactIndex), segments[artifactIndex],
                    version, null, "xml", null, null, signatureType, hashType);
        }

        // An artifact needs a group folder, the artifactId folder, the version folder and the
        // file.
        if (segments.length < 4) {
            return null;
        }
        String artifactId = segments[segments.length - 3];
        String folderVersion = segments[segments.length - 2];
        // The name must begin with the artifactId folder and a dash, so other-1.0.jar under lib is
        // refused.
        if (!name.startsWith(artifactId + "-")) {
            return null;
        }
        String rest = name.substring(artifactId.length() + 1);
        String version = folderVersion;
        Integer snapshotBuildNumber = null;
        Long snapshotTimeStamp = null;
        // The usual case skips this block: rest begins with the folder version, as 1.0.jar does
        // under folder 1.0.
        if (!rest.startsWith(folderVersion)) {
            // A deployed snapshot: 1.0-SNAPSHOT/lib-1.0-20240102.030405-7.jar
            String base = StringUtils.removeEnd(folderVersion, MavenArtifactPath.MAVEN_SNAPSHOT);
            // The folder must carry the snapshot marker, and the name must continue with the base
            // left after removing it. Otherwise the file does not belong to that version folder.
            if (base.equals(folderVersion) || !rest.startsWith(base)) {
                return null;
            }
            Matcher stamp = SNAPSHOT_STAMP.matcher(rest.substring(base.length()));
            if (!stamp.find()) {
                return null;
            }
            // For lib-1.0-20240102.030405-7.jar the version becomes 1.0-20240102.030405-7, group 2
            // gives build number 7, and group 1 is read as a UTC time.
            version = base + stamp.group();
            snapshotBuildNumber = Integer.valueOf(stamp.group(2));
            try {
                // Digits that fit the pattern but not SNAPSHOT_DATEFORMAT make parse throw, and
                // the path is then refused.
                snapshotTimeStamp = LocalDateTime.parse(stamp.group(1),
                        DateTimeFormatter.ofPattern(MavenArtifactPath.SNAPSHOT_DATEFORMAT))
                        .toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        // What follows the version: "-classifier.extension" or ".extension".
        String tail = rest.substring(version.length());
        String classifier = null;
        // At least one character must stand between the dash and the dot. The classifier ends at
        // the first dot, so -bin.tar.gz gives classifier bin and extension tar.gz.
        if (tail.startsWith("-") && tail.indexOf('.') > 1) {
            classifier = tail.substring(1, tail.indexOf('.'));
            tail = tail.substring(tail.indexOf('.'));
        }
        // An empty tail, a tail not starting with a dot, or a lone dot leaves no extension, as
        // with lib-1.0 or lib-1.0x.jar.
        if (!tail.startsWith(".") || tail.length() == 1) {
            return null;
        }
        return new MavenArtifactPath(path, filename, groupId(segments, segments.length - 3), artifactId, version,
                classifier, tail.substring(1), snapshotBuildNumber, snapshotTimeStamp, signatureType, hashType);
    }

    /**
     * Joins the folders before artifactIndex with dots, so com/acme/lib with index 2 gives
     * com.acme.
     */
    private static String groupId(String[] segments, int artifactIndex) {
        return String.join(".", Arrays.copyOfRange(segments, 0, artifactIndex));
    }
}
