/*
 * Checks the helpers with fixed inputs. For MavenArtifactPathUtil it covers artifact, checksum,
 * signature, snapshot and metadata paths and which paths give null. For ToolUtils it checks how
 * exclude and include prefixes combine, and for PathUtil how URLs are joined and where npm
 * tarballs are placed.
 */
package com.alibaba.aone.maven_migration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.aone.maven_migration.model.MavenArtifactPath;
import com.alibaba.aone.maven_migration.model.MavenArtifactPath.HashType;
import com.alibaba.aone.maven_migration.model.MavenArtifactPath.MavenGAV;
import com.alibaba.aone.maven_migration.model.MavenArtifactPath.SignatureType;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class UtilTest {

    /**
     * Only for paths the parser accepts, because a null result makes getMavenGAV throw
     * NullPointerException.
     */
    private static MavenGAV gav(String path) {
        return MavenArtifactPathUtil.parseMavenArtifactPath(path).getMavenGAV();
    }

    @Test
    void parsesMavenLayoutPaths() {
        MavenArtifactPath jar = MavenArtifactPathUtil.parseMavenArtifactPath("com/acme/lib/1.0/lib-1.0.jar");
        assertEquals("lib-1.0.jar", jar.getFilename());
        MavenGAV gav = jar.getMavenGAV();
        assertEquals("com.acme", gav.getGroupId());
        assertEquals("lib", gav.getArtifactId());
        assertEquals("1.0", gav.getVersion());
        assertNull(gav.getClassifier());
        assertEquals("jar", gav.getExtension());
        // A plain release jar is none of hash, signature, snapshot or metadata.
        assertFalse(jar.isHash() || jar.isSignature() || gav.isSnapshot() || jar.isMavenMetadata());

        assertEquals("sources", gav("com/acme/lib/1.0/lib-1.0-sources.jar").getClassifier());
        // Only the first dot ends the classifier part, so the extension keeps both parts, tar.gz.
        assertEquals("tar.gz", gav("com/acme/lib/1.0/lib-1.0-bin.tar.gz").getExtension());

        for (HashType type : HashType.values()) {
            // Each checksum type is removed from the name, and the pom under it stays the main
            // path.
            MavenArtifactPath hash = MavenArtifactPathUtil.parseMavenArtifactPath("com/acme/lib/1.0/lib-1.0.pom." + type);
            assertEquals(type, hash.getHashType());
            assertTrue(hash.isPom());
            assertEquals("com/acme/lib/1.0/lib-1.0.pom", hash.getMainPath());
        }
        MavenArtifactPath signature = MavenArtifactPathUtil.parseMavenArtifactPath("com/acme/lib/1.0/lib-1.0.jar.asc");
        assertEquals(SignatureType.gpg, signature.getMavenGAV().getSignatureType());
        // The .asc suffix becomes the signature type, and the jar extension under it is still
        // read.
        assertEquals("jar", signature.getMavenGAV().getExtension());

        // A timestamped file in a SNAPSHOT folder: the version is the stamped one and the base
        // version is the folder's. The time is read as UTC, matching the Instant with Z.
        MavenGAV stamped = gav("com/acme/lib/1.0-SNAPSHOT/lib-1.0-20240102.030405-7-tests.jar");
        assertEquals("1.0-20240102.030405-7", stamped.getVersion());
        assertEquals("1.0-SNAPSHOT", stamped.getBaseVersion());
        assertEquals(7, stamped.getSnapshotBuildNumber());
        assertEquals(Instant.parse("2024-01-02T03:04:05Z").toEpochMilli(), stamped.getSnapshotTimeStamp());
        assertEquals("tests", stamped.getClassifier());
        // A plain SNAPSHOT file keeps the folder version unchanged.
        MavenGAV snapshot = gav("com/acme/lib/1.0-SNAPSHOT/lib-1.0-SNAPSHOT.jar");
        assertEquals("1.0-SNAPSHOT", snapshot.getVersion());
        assertTrue(snapshot.isSnapshot());

        // The third entry is a checksum of metadata. It still carries the group and artifact and
        // counts as subordinate to metadata, but it is not metadata itself.
        for (String metadata : new String[] {"com/acme/lib/maven-metadata.xml", "com/acme/lib/maven-metadata-central.xml",
                "com/acme/lib/maven-metadata.xml.sha1"}) {
            MavenArtifactPath path = MavenArtifactPathUtil.parseMavenArtifactPath(metadata);
            assertEquals("com.acme", path.getMavenGAV().getGroupId());
            assertEquals("lib", path.getMavenGAV().getArtifactId());
            assertNull(path.getMavenGAV().getVersion());
            assertTrue(path.isMavenMetadataSubordinate());
            assertEquals(!metadata.endsWith("sha1"), path.isMavenMetadata());
        }
        // In a snapshot version folder, the folder name becomes the metadata's version.
        assertEquals("1.0-SNAPSHOT", gav("com/acme/lib/1.0-SNAPSHOT/maven-metadata-local.xml").getVersion());

        // The refusals in order: a name not starting with lib-, another artifactId, a version that
        // differs from a non-snapshot folder, no extension, an artifact with no group folder, and
        // metadata with no group folder.
        assertNull(MavenArtifactPathUtil.parseMavenArtifactPath("com/acme/lib/1.0/_remote.repositories"));
        assertNull(MavenArtifactPathUtil.parseMavenArtifactPath("com/acme/lib/1.0/other-1.0.jar"));
        assertNull(MavenArtifactPathUtil.parseMavenArtifactPath("com/acme/lib/1.0/lib-2.0.jar"));
        assertNull(MavenArtifactPathUtil.parseMavenArtifactPath("com/acme/lib/1.0/lib-1.0"));
        assertNull(MavenArtifactPathUtil.parseMavenArtifactPath("lib/1.0/lib-1.0.jar"));
        assertNull(MavenArtifactPathUtil.parseMavenArtifactPath("lib/maven-metadata.xml"));
    }

    @Test
    void filterExcludesFirstAndIncludesByPrefix() {
        // Empty lists and lists of only blank entries both let everything through.
        assertTrue(ToolUtils.isIncludeExclude("", "", "com.acme"));
        assertTrue(ToolUtils.isIncludeExclude(" , ", ",", "com.acme"));
        // Matching is by plain string prefix, not whole segments, so com.ac includes
        // com.acme.tools.
        assertTrue(ToolUtils.isIncludeExclude("", "org,com.ac", "com.acme.tools"));
        assertFalse(ToolUtils.isIncludeExclude("", "org", "com.acme"));
        // Entries are trimmed, so the space before org does not matter.
        assertFalse(ToolUtils.isIncludeExclude("com.acme.internal, org", "", "com.acme.internal.x"));
        assertTrue(ToolUtils.isIncludeExclude("com.acme.internal", "com.acme", "com.acme.lib"));
        // Exclude is checked before include, so a value matching both is refused.
        assertFalse(ToolUtils.isIncludeExclude("com.acme.internal", "com.acme", "com.acme.internal"));
    }

    @Test
    void urlsJoinWithOneSlash() {
        // A slash on both sides or on neither still gives exactly one slash.
        assertEquals("http://h/repo/lodash", PathUtil.getUrl("http://h/repo/", "/lodash"));
        assertEquals("http://h/repo/lodash", PathUtil.getUrl("http://h/repo", "lodash"));
        String tarball = "http://src/npm/lodash/-/lodash-4.17.21.tgz";
        // The result is only the last segment of the source tarball URL.
        assertEquals("lodash-4.17.21.tgz", PathUtil.getTarballPath(tarball, "lodash", "4.17.21"));
        assertEquals("http://h/repo/lodash/-/lodash-4.17.21.tgz",
                PathUtil.getTarballUrl("http://h/repo/", tarball, "lodash", "4.17.21"));
    }
}
