package com.zaldavan.orm.lib.ci.plugin.ccb;

public final class BuildConfig {
}
