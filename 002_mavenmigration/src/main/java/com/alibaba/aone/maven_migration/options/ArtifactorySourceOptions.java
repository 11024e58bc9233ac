/*
 * Holds the Artifactory source settings that picocli fills from command-line options; all four are
 * required, so parsing fails if any is absent.
 */
package com.alibaba.aone.maven_migration.options;

import lombok.Data;
import picocli.CommandLine;

/**
 * @Description 源仓库配置
 **/
@Data
public class ArtifactorySourceOptions {

    @CommandLine.Option(names = "--source-repo-id", description = "源仓库Id", required = true)
    private String repoId;

    /**
     * Server base address including the artifactory path segment, as the option's own example
     * shows.
     */
    @CommandLine.Option(names = "--artifactory-host", description = "artifactory源服务器地址,如http://127.0.0.1:8081/artifactory", required = true)
    private String artifactoryHost;

    @CommandLine.Option(names = "--source-repo-username", description = "访问源仓库的用户名", required = true)
    private String repoUsername;

    @CommandLine.Option(names = "--source-repo-password", description = "访问源仓库的密码", required = true)
    private String repoPassword;
}
