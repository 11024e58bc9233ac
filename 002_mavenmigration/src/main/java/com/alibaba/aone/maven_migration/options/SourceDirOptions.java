/*
 * Binds the single required --source-dir option, the local directory tree to read artifacts from.
 */
package com.alibaba.aone.maven_migration.options;

import lombok.Data;
import picocli.CommandLine;

/**
 * @Description 源文件目录配置
 **/
@Data
public class SourceDirOptions {

    @CommandLine.Option(names = "--source-dir", description = "源文件目录，比如~/.m2/repository", required = true)
    private String sourceDir;
}
