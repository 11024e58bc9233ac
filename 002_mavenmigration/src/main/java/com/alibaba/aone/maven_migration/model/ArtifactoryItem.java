package com.alibaba.aone.maven_migration.model;

import lombok.Data;

/**
 * One AQL search result: the folder of a file inside its repository, and the file's name.
 */
@Data
public class ArtifactoryItem {

    private String path;

    private String name;
}
