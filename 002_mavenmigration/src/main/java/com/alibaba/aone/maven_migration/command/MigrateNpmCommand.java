/*
 * Migrates a fixed list of npm packages from an npm registry into the target repository. run logs
 * the options with passwords masked and stops if the package list is empty. Otherwise it creates
 * one CommonNpmApi from the source URL, the source credentials and the target options, then calls
 * uploadNpm for each name in list order.
 */
package com.alibaba.aone.maven_migration.command;

import com.alibaba.aone.maven_migration.api.CommonNpmApi;
import com.alibaba.aone.maven_migration.options.RepoOptions;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "migrateNpm", description = "将一个npm源中的制品迁移到packages，需要用户提供迁移的包名列表", //
        showAtFileInUsageHelp = true, mixinStandardHelpOptions = true)
public class MigrateNpmCommand implements Runnable {

    private final static Logger LOGGER = LoggerFactory.getLogger(MigrateNpmCommand.class);

    /**
     * The source URL, username, password and package list are required, so picocli rejects the
     * command line before run is called if one of them is missing.
     */
    @CommandLine.Option(names = "--source-repo-url", description = "源仓库的url地址", required = true)
    private String sourceRepoUrl;

    @CommandLine.Option(names = "--source-repo-username", description = "访问源仓库的用户名", required = true)
    private String sourceRepoUsername;

    @CommandLine.Option(names = "--source-repo-password", description = "访问源仓库的密码", required = true)
    private String sourceRepoPassword;

    @CommandLine.Option(names = "--package-list", description = "需要迁移的包名列表，以逗号分割", required = true)
    private String packageList;

    @CommandLine.Mixin
    RepoOptions targetRepoOptions = new RepoOptions();

    @CommandLine.Option(names = "--dryrun", description = "试运行，不会真正上传包")
    private Boolean dryrun = false;

    @Override
    public void run() {

        // 打印参数
        LOGGER.info("parameters: ");
        LOGGER.info("--source-repo-url: " + sourceRepoUrl);
        LOGGER.info("--source-repo-username: " + sourceRepoUsername);
        LOGGER.info("--source-repo-password: ******");
        LOGGER.info("--target-repo-url: " + targetRepoOptions.getRepoUrl());
        LOGGER.info("--target-repo-username: " + targetRepoOptions.getRepoUsername());
        LOGGER.info("--target-repo-password: ******");
        LOGGER.info("--packageList: " + packageList);
        LOGGER.info("--dryrun: " + dryrun);
        // Catches an explicitly empty value such as --package-list=""; the option's presence is
        // already enforced by picocli.
        if (StringUtils.isEmpty(packageList)) {
            LOGGER.error("package list is empty, nothing to migrate");
            return;
        }

        LOGGER.info("start migration");
        // String.split drops trailing empty entries but keeps inner ones and does not trim: "a,b,"
        // gives [a, b], while "a, ,b" gives [a, " ", b], and each entry is passed on as is.
        String[] packageNames = packageList.split(",");
        CommonNpmApi commonNpmApi = new CommonNpmApi(sourceRepoUrl, sourceRepoUsername, sourceRepoPassword, targetRepoOptions);
        // Each name goes to uploadNpm with the dry-run flag, one package after another.
        for (String packageName : packageNames) {
            LOGGER.info("start migration for package: " + packageName);
            commonNpmApi.uploadNpm(dryrun, packageName);
        }
        LOGGER.info("migration is finished");
    }

}
