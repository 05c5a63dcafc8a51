/*
 * Turns the Spring environment's active profiles into an EnvType, and gives DEV when no profile is
 * active.
 */
package com.af.v4.system.common.core.utils;

import com.af.v4.system.common.core.enums.EnvType;

import java.util.Locale;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * [应用工具]
 *
 */
@Component
public class ApplicationUtils {

	/** Spring环境 **/
	private final Environment environment;

	public ApplicationUtils(Environment environment) {
		this.environment = environment;
	}

	/**
	 * 获取运行环境：第一个激活的profile，未激活时为开发环境
	 */
	public EnvType getEnvType() {
		String[] profiles = environment.getActiveProfiles();
		if(profiles.length == 0) {
			return EnvType.DEV;
		}
		// Only the first profile counts, so "Preview" becomes PREVIEW; a profile that names no
		// constant makes valueOf throw IllegalArgumentException.
		return EnvType.valueOf(profiles[0].toUpperCase(Locale.ROOT));
	}
}
