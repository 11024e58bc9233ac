/*
 * Holds the Nexus source settings picocli binds from the command line, sharing the
 * --source-repo-id and credential option names with the Artifactory variant and differing only in
 * the host option.
 */
package com.alibaba.aone.maven_migration.options;

import lombok.Data;
import picocli.CommandLine;

/**
 * @Description 源仓库配置
 **/
@Data
public class SourceRepoOptions {

    @CommandLine.Option(names = "--source-repo-id", description = "源仓库Id", required = true)
    private String repoId;

    @CommandLine.Option(names = "--nexus-host", description = "nexus服务器地址", required = true)
    private String nexusHost;

    @CommandLine.Option(names = "--source-repo-username", description = "访问源仓库的用户名", required = true)
    private String repoUsername;

    @CommandLine.Option(names = "--source-repo-password", description = "访问源仓库的密码", required = true)
    private String repoPassword;
}
