/*
 * Copies npm packages from a Nexus 3 source repository to the target repository, using the same
 * credential check and continuation-token paging as the Maven Nexus command. uploadAssets requires
 * each asset on a page to report the npm format and considers only assets whose content type is
 * application/json. For those it derives the package name from the asset path and calls
 * NexusApi.uploadNpm when the name passes the include/exclude filter.
 */
package com.alibaba.aone.maven_migration.command;

import com.alibaba.aone.maven_migration.api.NexusApi;
import com.alibaba.aone.maven_migration.model.AssetsResponse;
import com.alibaba.aone.maven_migration.model.NexusItem;
import com.alibaba.aone.maven_migration.options.RepoOptions;
import com.alibaba.aone.maven_migration.options.SourceRepoOptions;
import com.alibaba.aone.maven_migration.util.ToolUtils;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "migrateNexusNpm", description = "迁移nexus3中的npm制品", //
        showAtFileInUsageHelp = true, mixinStandardHelpOptions = true)
public class MigrateNexusNpmCommand implements Runnable {

    private final static Logger LOGGER = LoggerFactory.getLogger(MigrateNexusNpmCommand.class);

    @CommandLine.Mixin
    SourceRepoOptions sourceRepoOptions = new SourceRepoOptions();

    @CommandLine.Mixin
    RepoOptions targetRepoOptions = new RepoOptions();

    /**
     * Here the filter is applied to package names rather than groupIds.
     */
    @CommandLine.Option(names = "--include", description = "包含的包名，多个包名以逗号分割，模糊匹配")
    private String include = "";

    @CommandLine.Option(names = "--exclude", description = "排除的包名，多个包名以逗号分割，模糊匹配")
    private String exclude = "";

    @CommandLine.Option(names = "--dryrun", description = "试运行，不会真正上传包")
    private Boolean dryrun = false;

    @Override
    public void run() {

        // 打印参数
        LOGGER.info("parameters: ");
        LOGGER.info("--source-repo-username: " + sourceRepoOptions.getRepoUsername());
        LOGGER.info("--source-repo-password: ******");
        LOGGER.info("--target-repo-url: " + targetRepoOptions.getRepoUrl());
        LOGGER.info("--target-repo-username: " + targetRepoOptions.getRepoUsername());
        LOGGER.info("--target-repo-password: ******");
        LOGGER.info("--include: " + include);
        LOGGER.info("--exclude: " + exclude);
        LOGGER.info("--dryrun: " + dryrun);

        NexusApi nexusApi = new NexusApi(sourceRepoOptions, targetRepoOptions);
        // 检查凭据是否存在问题
        boolean checkResult = nexusApi.checkTargetRepoCredential();
        if (!checkResult) {
            return;
        }
        LOGGER.info("start the npm migration.");
        AssetsResponse assetsResponse = nexusApi.getAssets("");
        if (assetsResponse != null) {
            uploadAssets(assetsResponse, nexusApi);
        }
        // Paging continues until a null response or an empty continuation token, even when
        // uploadAssets returned early on an earlier page.
        while (assetsResponse != null && StringUtils.isNotEmpty(assetsResponse.getContinuationToken())) {
            assetsResponse = nexusApi.getAssets(assetsResponse.getContinuationToken());
            if (assetsResponse != null) {
                uploadAssets(assetsResponse, nexusApi);
            }
        }
        LOGGER.info("migration is finished");

    }

    private void uploadAssets(AssetsResponse assetsResponse, NexusApi nexusApi) {
        if (assetsResponse != null && assetsResponse.getItems() != null && !assetsResponse.getItems().isEmpty()) {
            Iterator<NexusItem> iterator = assetsResponse.getItems().iterator();
            while (iterator.hasNext()) {
                NexusItem item = iterator.next();
                // 如果是npm制品，且不在exclude中，且在include中，则上传
                if (!NexusApi.NPM.equalsIgnoreCase(item.getFormat())) {
                    LOGGER.error("assets in the repository is not npm format, migration stopped");
                    return;
                }
                // Only assets whose content type equals application/json, ignoring case, are
                // treated as packages; every other asset is skipped without a log line.
                if (!item.getContentType().equalsIgnoreCase("application/json")) {
                    continue;
                }
                // 得到模块名，path的第一个字符是/，需要去掉
                String moduleName = item.getPath().substring(1);
                if (ToolUtils.isIncludeExclude(exclude, include, moduleName)) {
                    LOGGER.info("start to upload " + item.getPath());
                    // uploadNpm receives the whole asset, not the derived name, together with the
                    // dry-run flag.
                    nexusApi.uploadNpm(dryrun, item);
                } else {
                    LOGGER.info(moduleName
                            + " not match the include role or matched the exclude role, will be skipped.");
                }
            }
        }
    }
}
