package com.alibaba.aone.maven_migration.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The include/exclude filter shared by the commands.
 */
public class ToolUtils {

    /**
     * True means the value is migrated: no exclude entry matches it, and the include list is empty
     * or one of its entries matches. Both lists are comma-separated, an entry matches a value that
     * starts with it, and blank entries count for nothing.
     */
    public static boolean isIncludeExclude(String exclude, String include, String value) {
        List<String> includes = entries(include);
        return entries(exclude).stream().noneMatch(entry -> StringUtils.startsWith(value, entry))
                && (includes.isEmpty() || includes.stream().anyMatch(entry -> StringUtils.startsWith(value, entry)));
    }

    private static List<String> entries(String list) {
        return Arrays.stream(StringUtils.split(StringUtils.defaultString(list), ','))
                .map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
