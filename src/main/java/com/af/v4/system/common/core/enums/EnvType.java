package com.af.v4.system.common.core.enums;

/**
 * [运行环境类型]
 *
 */
public enum EnvType {
	/** 开发环境 **/
	DEV,
	/** 预览环境 **/
	PREVIEW,
	/** 生产环境 **/
	PROD
}
