/*
 * Describes one artifact module by three final identity fields (organization, module, version) and
 * carries mutable metadata beside them: a repository id, a version checksum, a sha256 and
 * create/modify dates. Equality, hashing and the colon-joined text from getDesc depend only on the
 * identity fields, so two instances with different checksums or dates still compare equal. The
 * four constructors each set the identity fields and mainArt, and differ in which one optional
 * field they also fill. Fields a constructor leaves out stay null until a setter runs.
 */
package com.alibaba.aone.maven_migration.model;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * biz module
 */

public class ArtifactModuleInfo {
    public static final String DIVISION = ":";

    /**
     * Shared instance whose identity fields are all null, so isValid returns false for it, and
     * equals treats it as equal to any other instance with null organization, module and version.
     */
    public static ArtifactModuleInfo EMPTY_MODULE_INFO = new ArtifactModuleInfo(null, null, null, false, null);
    private final String organization;
    private final String module;
    private final String version;
    private final boolean mainArt;
    private String repoId;
    private String name;
    private String versionChecksum;
    private String sha256;
    private Date gmtModified;
    private Date gmtCreate;

    public ArtifactModuleInfo(String organization, String module, String version, boolean mainArt, String repoId) {
        this.organization = organization;
        this.module = module;
        this.version = version;
        this.mainArt = mainArt;
        this.repoId = repoId;
    }

    public ArtifactModuleInfo(String organization, String module, String version, boolean mainArt) {
        this.organization = organization;
        this.module = module;
        this.version = version;
        this.mainArt = mainArt;
    }

    /**
     * The boolean comes first here and last in the versionChecksum overload below. That position
     * is the only thing telling the two four-string signatures apart, so putting the boolean in
     * the other place fills the other optional field.
     */
    public ArtifactModuleInfo(boolean mainArt, String organization, String module, String version, String sha256) {
        this.organization = organization;
        this.module = module;
        this.version = version;
        this.sha256 = sha256;
        this.mainArt = mainArt;
    }

    public ArtifactModuleInfo(String organization, String module, String version, String versionChecksum, boolean mainArt) {
        this.organization = organization;
        this.module = module;
        this.version = version;
        this.versionChecksum = versionChecksum;
        this.mainArt = mainArt;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public Date getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(Date gmtModified) {
        this.gmtModified = gmtModified;
    }

    public Date getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(Date gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public String getVersionChecksum() {
        return versionChecksum;
    }

    /**
     * Requires all three identity fields to be non-null; an empty string still counts as present.
     */
    public boolean isValid() {
        return organization != null && module != null && version != null;
    }

    public boolean isMainArt() {
        return mainArt;
    }

    public String getModule() {
        return module;
    }

    public String getVersion() {
        return version;
    }

    public String getOrganization() {
        return organization;
    }

    public String getRepoId() {
        return repoId;
    }

    /**
     * desc: 所属组织:key:version
     */
    public String getDesc() {
        // A blank organization drops both its segment and its separator. Organization "org",
        // module "lib" and version "1.0" give "org:lib:1.0", while a blank organization gives
        // "lib:1.0". A null module or version prints as "null".
        return (StringUtils.isBlank(organization) ? "" : (organization + DIVISION)) + module + DIVISION + version;
    }

    public void setVersionChecksum(String versionChecksum) {
        this.versionChecksum = versionChecksum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactModuleInfo that = (ArtifactModuleInfo) o;
        // Only the three identity fields take part, matching hashCode below; repoId, checksums,
        // sha256 and dates never affect equality.
        return Objects.equals(organization, that.organization) &&
                Objects.equals(module, that.module) &&
                Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(organization, module, version);
    }
}
