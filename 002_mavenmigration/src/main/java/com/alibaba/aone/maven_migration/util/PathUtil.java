package com.alibaba.aone.maven_migration.util;

import org.apache.commons.lang3.StringUtils;

/**
 * URL and npm tarball path helpers.
 */
public class PathUtil {

    /**
     * Joins base and path with exactly one '/'.
     */
    public static String getUrl(String base, String path) {
        return StringUtils.removeEnd(base, "/") + "/" + StringUtils.removeStart(path, "/");
    }

    /**
     * The tarball's file name, used as its attachment name in an npm publish document: for
     * ".../lodash/-/lodash-4.17.21.tgz" it is "lodash-4.17.21.tgz".
     */
    public static String getTarballPath(String tarballUrl, String moduleName, String version) {
        return StringUtils.substringAfterLast(tarballUrl, "/");
    }

    /**
     * Where the tarball lives in the target repository: repoUrl/moduleName/-/file name.
     */
    public static String getTarballUrl(String repoUrl, String tarballUrl, String moduleName, String version) {
        return getUrl(repoUrl, moduleName) + "/-/" + getTarballPath(tarballUrl, moduleName, version);
    }
}
