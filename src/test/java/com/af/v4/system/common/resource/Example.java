/*
 * Starts a Spring context by scanning the common package, prints the module map from ModuleMapper,
 * then prints the logic and SQL source of the hello resource under organizations/acme;
 * try-with-resources closes the context afterwards.
 */
package com.af.v4.system.common.resource;

import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.ModuleMapper;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * [示例]：宿主程序的部分，启动Spring上下文，打印模块定义及逻辑、SQL源文件
 *
 */
public class Example {

	public static void main(String[] args) {
		try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
			System.out.println(context.getBean(ModuleMapper.class).getMap());
			System.out.println(ResourceIndexer.getString(ResourceType.LOGIC, "hello", "organizations/acme/hello.logic"));
			System.out.println(ResourceIndexer.getString(ResourceType.SQL, "hello", "organizations/acme/hello.sql"));
		}
	}
}
