/*
 * Models one file path in a Maven repository layout: the raw path and filename, a hash type set
 * only when the path is a checksum file, and a MavenGAV holding coordinates, snapshot data and an
 * optional signature type. The predicates isHash, isSignature, isPom, isMavenMetadata and
 * isMavenMetadataSubordinate classify the path from these fields. getMainPath strips a checksum or
 * signature suffix to reach the file it accompanies. MavenGAV works out its base version once, in
 * its constructor, from the version string. HashType also computes a hex digest of a string for
 * each algorithm it lists.
 */
package com.alibaba.aone.maven_migration.model;

import com.alibaba.aone.maven_migration.util.MavenArtifactPathUtil;
import com.alibaba.aone.maven_migration.util.VersionUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * maven包结构 模型
 */

public class MavenArtifactPath {
    // static const
    public static final String SNAPSHOT_DATEFORMAT = "yyyyMMdd.HHmmss";
    public static final String MAVEN_SNAPSHOT = "SNAPSHOT";
    public static final String SUFFIX_MD5 = ".md5";
    public static final String SUFFIX_SHA1 = ".sha1";
    public static final String SUFFIX_SHA256 = ".sha256";
    public static final String SUFFIX_SHA512 = ".sha512";
    public static final String SUFFIX_ASC = ".asc"; // GPG
    public static final String FILENAME_MAVEN_METADATA = "maven-metadata.xml";

    private final String path;
    private final String filename;
    /**
     * Null means the path is not a checksum file; isHash, getMainPath and
     * isMavenMetadataSubordinate all key off this.
     */
    private final HashType hashType;

    private final MavenGAV mavenGAV;

    public static enum HashType {
        /**
         * Constant names double as file suffixes: getMainPath and isMavenMetadataSubordinate build
         * "." + name(), which yields the same text as the SUFFIX_ constants above.
         */
        sha1, md5, sha256, sha512;

        /**
         * Returns the lowercase hex digest of the string's UTF-8 bytes under this algorithm. The
         * default branch is not reached while the switch covers every constant.
         */
        public String calcDigest(final String content) {
            switch (this) {
                case sha1:
                    return DigestUtils.sha1Hex(content);
                case md5:
                    return DigestUtils.md5Hex(content);
                case sha256:
                    return DigestUtils.sha256Hex(content);
                case sha512:
                    return DigestUtils.sha512Hex(content);
                default:
                    throw new IllegalStateException("unknown hash type");
            }
        }
    }

    public static enum SignatureType {
        gpg;

        @Override
        public String toString() {
            if (this == gpg) {
                return "asc";
            }
            return "unknown-signature-type";
        }
    }

    public static final class MavenGAV {
        private final String groupId;
        private final String artifactId;
        private final String version;
        private final String baseVersion;
        private final String classifier;
        private final String extension;

        private final boolean snapshot;
        private final Integer snapshotBuildNumber;
        private final Long snapshotTimeStamp;
        private final SignatureType signatureType;


        public MavenGAV(final String groupId, final String artifactId, final String version, final String classifier, final String extension,
                        final Integer snapshotBuildNumber, final Long snapshotTimeStamp, final SignatureType signatureType) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.snapshot = VersionUtils.isSnapshot(version);
            if (!this.snapshot) {
                this.baseVersion = version;
            } else {
                // A version still spelled with SNAPSHOT, such as "1.0-SNAPSHOT", is already the
                // base version.
                if (version.contains(MAVEN_SNAPSHOT)) {
                    this.baseVersion = version;
                } else {
                    // Otherwise a timestamped form is assumed. For "1.0-20200101.120000-3",
                    // cutting at the last dash drops "-3"; removing 15 more characters (the length
                    // of SNAPSHOT_DATEFORMAT) leaves "1.0-", which becomes "1.0-SNAPSHOT". The
                    // version needs a dash with at least 15 characters before it, or substring
                    // throws.
                    String tempBaseVersion = version.substring(0, version.lastIndexOf('-'));
                    tempBaseVersion = tempBaseVersion.substring(0, tempBaseVersion.length() - SNAPSHOT_DATEFORMAT.length());
                    // When nothing precedes the timestamp, as in "20200101.120000-1", the base
                    // version is just "SNAPSHOT".
                    if (tempBaseVersion.length() > 0) {
                        this.baseVersion = tempBaseVersion + MAVEN_SNAPSHOT;
                    } else {
                        this.baseVersion = MAVEN_SNAPSHOT;
                    }
                }
            }
            this.classifier = classifier;
            this.extension = extension;
            this.snapshotBuildNumber = snapshotBuildNumber;
            this.snapshotTimeStamp = snapshotTimeStamp;
            this.signatureType = signatureType;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getArtifactId() {
            return artifactId;
        }

        public String getVersion() {
            return version;
        }

        public String getBaseVersion() {
            return baseVersion;
        }

        public String getClassifier() {
            return classifier;
        }

        public String getExtension() {
            return extension;
        }

        public boolean isSnapshot() {
            return snapshot;
        }

        public Integer getSnapshotBuildNumber() {
            return snapshotBuildNumber;
        }

        public Long getSnapshotTimeStamp() {
            return snapshotTimeStamp;
        }

        public boolean isSignature() {
            return this.signatureType != null;
        }

        public SignatureType getSignatureType() {
            return signatureType;
        }
    }

    /**
     * Builds its own MavenGAV from loose coordinates, while the constructor below takes a ready
     * MavenGAV that may be null.
     */
    public MavenArtifactPath(final String path, final String filename, final String groupId, final String artifactId,
                             final String version, final String classifier, final String extension,
                             final Integer snapshotBuildNumber, final Long snapshotTimeStamp, final SignatureType signatureType,
                             final HashType hashType) {
        this.path = path;
        this.filename = filename;
        this.hashType = hashType;
        this.mavenGAV = new MavenGAV(groupId, artifactId, version, classifier, extension, snapshotBuildNumber, snapshotTimeStamp,
                signatureType);
    }

    public MavenArtifactPath(final String path, final String filename, final HashType hashType, final MavenGAV mavenGAV) {
        this.path = path;
        this.filename = filename;
        this.hashType = hashType;
        this.mavenGAV = mavenGAV;
    }

    public String getPath() {
        return path;
    }

    /**
     * ie: 去掉 md5/sha1/asc ext
     */
    public String getMainPath() {
        // Hash is checked before signature, so "x.jar.asc.sha1" loses only ".sha1". With sha1,
        // "b-1.0.jar.sha1" becomes "b-1.0.jar". When the suffix is absent, substringBeforeLast
        // returns the path unchanged.
        if (isHash()) {
            return StringUtils.substringBeforeLast(path, "." + getHashType().name());
        } else if (isSignature()) {
            return StringUtils.substringBeforeLast(path, "." + getMavenGAV().getSignatureType());
        } else {
            return path;
        }
    }

    public String getFilename() {
        return filename;
    }

    public boolean isHash() {
        return hashType != null;
    }

    public boolean isSignature() {
        // Guards against a null mavenGAV; getMainPath calls getMavenGAV() only after this returns
        // true.
        return mavenGAV != null && mavenGAV.getSignatureType() != null;
    }

    public HashType getHashType() {
        return hashType;
    }

    public MavenGAV getMavenGAV() {
        return mavenGAV;
    }

    public boolean isPom() {
        // The extension match is exact and case-sensitive.
        return mavenGAV != null && "pom".equals(mavenGAV.getExtension());
    }

    public boolean isMavenMetadata() {
        return MavenArtifactPathUtil.isMetadataFile(path);
    }

    public boolean isMavenMetadataSubordinate() {
        // Covers the metadata file as judged by isMavenMetadata. It also covers a checksum of it
        // such as "maven-metadata.xml.sha1" and its signature "maven-metadata.xml.asc", matched by
        // suffix at the end of the path.
        return (isMavenMetadata()
                || (isHash() && StringUtils.endsWith(path, FILENAME_MAVEN_METADATA + "." + getHashType().name()))
                // find signature
                || (isSignature() && StringUtils.endsWith(path, FILENAME_MAVEN_METADATA + "." + getMavenGAV().getSignatureType()))
        );
    }

}
