package com.af.v4.system.common.resource.enums;

/**
 * [资源类型]
 *
 */
public enum ResourceType {
	/** 逻辑 **/
	LOGIC,
	/** SQL **/
	SQL
}
