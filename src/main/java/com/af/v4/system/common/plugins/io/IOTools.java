/*
 * Static helpers that check, stream or read classpath resources through the calling thread's
 * context class loader. Results therefore depend on which loader that thread holds at call time,
 * and swapping that loader changes what is found.
 */
package com.af.v4.system.common.plugins.io;

import cn.hutool.core.io.IoUtil;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.InputStream;
import java.util.function.Consumer;

/**
 * [IO工具]：按类路径根目录查找资源，使用当前线程的上下文类加载器
 *
 */
public final class IOTools {

	private IOTools() {
	}

	/**
	 * 资源是否存在
	 */
	public static boolean hasResource(String path) {
		return getClassLoader().getResource(path) != null;
	}

	/**
	 * 获取资源流交给处理方，用后关闭；资源不存在时将路径交给错误处理方
	 */
	public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> errorConsumer) {
		InputStream stream = getClassLoader().getResourceAsStream(path);
		if(stream == null) {
			errorConsumer.accept(path);
			return;
		}
		// The stream is closed here after the consumer returns or throws, so a consumer must not
		// keep it for later use.
		try {
			consumer.accept(stream);
		} finally {
			IoUtil.close(stream);
		}
	}

	/**
	 * 读取资源的UTF-8文本
	 */
	public static String readText(String path) {
		InputStream stream = getClassLoader().getResourceAsStream(path);
		if(stream == null) {
			throw new ServiceException("资源文件[" + path + "]未找到");
		}
		// Unlike getStream, a missing resource throws a ServiceException naming the path instead
		// of calling back.
		return IoUtil.readUtf8(stream);
	}

	private static ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}
}
