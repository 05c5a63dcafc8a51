/*
 * Supplies the text of logic and SQL resource files read from a path, with "\r\n" line endings
 * turned into "\n". In the production and preview environments it keeps each result in a 100-entry
 * LRU cache keyed by alias. The constructor records the environment in a static field, and init
 * then creates the caches; getString relies on both having run. The static clear methods empty
 * whichever caches exist.
 */
package com.af.v4.system.common.resource.core;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.enums.ResourceType;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * [资源索引]
 *
 */
@Component
public final class ResourceIndexer {

	/** 逻辑缓存 **/
	private static Cache<String, String> LOGIC_CACHE;
	/** SQL缓存 **/
	private static Cache<String, String> SQL_CACHE;
	/** 环境标识 **/
	private static EnvType envType = null;


	public ResourceIndexer(ApplicationUtils applicationUtils) {
		// The environment is kept statically so the static methods can test it, and it must be set
		// before init decides whether to build the caches.
		envType = applicationUtils.getEnvType();
	}


	/**
	 * 清除逻辑缓存
	 */
	public static void clearLogicCache() {
		// 仅在生产/预览环境下才会创建缓存
		if(LOGIC_CACHE != null) {
			LOGIC_CACHE.clear();
		}
	}
	
	/**
	 * 清除SQL缓存
	 */
	public static void clearSqlCache() {
		// Outside production and preview SQL_CACHE stays null, so clearing does nothing there.
		if(SQL_CACHE != null) {
			SQL_CACHE.clear();
		}
	}
	
	/**
	 * 获取文本
	 */
	public static String getString(ResourceType resourceType, String alias, String filePath) {
		String source = null;
		switch(resourceType) {
            case LOGIC:
				if(envType == EnvType.PROD || envType == EnvType.PREVIEW) {
					// A hit skips the file read, and the key is the alias alone, so a later call
					// with the same alias but another path gets the cached text.
					source = LOGIC_CACHE.get(alias);
				}
				if(source == null) {
					source = IOTools.readText(filePath);
					source = source.replace("\r\n", "\n");
					if(envType == EnvType.PROD || envType == EnvType.PREVIEW) {
						LOGIC_CACHE.put(alias, source);
					}
				}
				
				return source;
            case SQL:
				if(envType == EnvType.PROD || envType == EnvType.PREVIEW) {
					source = SQL_CACHE.get(alias);
				}
				if(source == null) {
					source = IOTools.readText(filePath);
					source = source.replace("\r\n", "\n");
					// A leading "$" is prepended, and then every "${" becomes "{", so a file
					// "select ${a}" ends up as "$select {a}".
					source = "$" + source;
					//将 ${ 替换为 {
					if(source.contains("${")) {
						source = source.replace("${", "{");
					}
					if(envType == EnvType.PROD || envType == EnvType.PREVIEW) {
						SQL_CACHE.put(alias, source);
					}
				}

				return source;
            default:
				throw new ServiceException("错误的缓存数据类型");
        }
	}
	
	
	/**
	 * In other environments both caches stay null and every call rereads the file.
	 */
	@PostConstruct
	public void init() {
		if(envType == EnvType.PROD || envType == EnvType.PREVIEW) {
			LOGIC_CACHE = CacheUtil.newLRUCache(100);
			SQL_CACHE = CacheUtil.newLRUCache(100);
		}
	}
}
