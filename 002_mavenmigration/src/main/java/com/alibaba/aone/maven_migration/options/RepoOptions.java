/*
 * Holds the target repository address and login that picocli binds from three required
 * command-line options, with accessors generated by Lombok's @Data for the code that reads them.
 */
package com.alibaba.aone.maven_migration.options;

import lombok.Data;
import picocli.CommandLine;

/**
 * @Description 目标仓库配置
 **/
@Data
public class RepoOptions {

    @CommandLine.Option(names = "--target-repo-url", description = "目标仓库地址，可在packages.aliyun.com中仓库指南中查看", required = true)
    private String repoUrl;

    @CommandLine.Option(names = "--target-repo-username", description = "访问目标仓库的用户名，可在packages.aliyun.com中仓库指南中查看", required = true)
    private String repoUsername;

    @CommandLine.Option(names = "--target-repo-password", description = "访问目标仓库的密码，可在packages.aliyun.com中仓库指南中查看", required = true)
    private String repoPassword;

}
