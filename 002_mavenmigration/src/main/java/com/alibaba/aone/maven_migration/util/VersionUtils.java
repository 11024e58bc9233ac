package com.alibaba.aone.maven_migration.util;

import com.alibaba.aone.maven_migration.model.MavenArtifactPath;

import java.util.regex.Pattern;

/**
 * Maven version helpers.
 */
public class VersionUtils {

    /**
     * A deployed snapshot's version: the base version without "SNAPSHOT", a time stamp in
     * MavenArtifactPath.SNAPSHOT_DATEFORMAT and the build number, e.g. 1.0-20240102.030405-7.
     */
    private static final Pattern TIMESTAMPED_SNAPSHOT = Pattern.compile("(.*-)?\\d{8}\\.\\d{6}-\\d+");

    /**
     * True for x-SNAPSHOT and for a timestamped snapshot version; false for null.
     */
    public static boolean isSnapshot(String version) {
        return version != null && (version.endsWith(MavenArtifactPath.MAVEN_SNAPSHOT)
                || TIMESTAMPED_SNAPSHOT.matcher(version).matches());
    }
}
