package com.alibaba.aone.maven_migration.model;

import lombok.Data;

/**
 * The maven2 block of a Nexus 3 asset.
 */
@Data
public class Maven2 {

    private String groupId;
}
