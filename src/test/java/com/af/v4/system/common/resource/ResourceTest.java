/*
 * Tests module loading, environment detection and the logic and SQL source cache against the test
 * classpath. Each resource test first builds a context with a chosen profile, then points the
 * thread's context class loader at a temporary folder, rewrites t.txt and checks whether a later
 * read returns the new text. inLoader restores the previous loader even when the body fails.
 */
package com.af.v4.system.common.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.ModuleMapper;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * [资源模块测试]
 *
 */
class ResourceTest {

	/**
	 * JUnit creates a fresh temporary folder for each test, and inFolder puts it on the classpath.
	 */
	@TempDir
	Path dir;

	@Test
	void loadsRootImportedAndOrganizationModules() {
		try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
			Map<String, Map<String, String>> map = context.getBean(ModuleMapper.class).getMap();
			// The assertion expects the keys in exactly this order, so the map's iteration order
			// matters.
			assertEquals(List.of("acme", "dict", "order", "user"), List.copyOf(map.keySet()));
			assertEquals(Map.of("name", "order", "upload", "true", "path", "order"), map.get("order"));
			assertEquals("base", map.get("dict").get("path"));
			assertEquals("organizations", map.get("acme").get("path"));
		}
	}

	@Test
	void missingRootModuleFileGives506() throws Throwable {
		// A loader with no URLs and a null parent sees no application resources, so constructing
		// ModuleMapper must fail with code 506.
		inLoader(new URLClassLoader(new URL[0], null), () ->
				assertEquals(506, assertThrows(ServiceException.class, ModuleMapper::new).getCode()));
	}

	@Test
	void envTypeComesFromActiveProfile() {
		assertEquals(EnvType.DEV, context().getBean(ApplicationUtils.class).getEnvType());
		// Profile case does not matter: "Preview" still maps to PREVIEW.
		assertEquals(EnvType.PREVIEW, context("Preview").getBean(ApplicationUtils.class).getEnvType());
	}

	@Test
	void logicAndSqlSourceInDevAreReadAfreshOrMissing() throws Throwable {
		// Builds a context with no active profile, which ApplicationUtils reports as DEV.
		context();
		assertEquals("log.info(\"hello\");\nreturn ${id};\n", ResourceIndexer.getString(ResourceType.LOGIC, "hello", "organizations/acme/hello.logic"));
		assertEquals("$select *\nfrom t_user where id = {id}\n", ResourceIndexer.getString(ResourceType.SQL, "hello", "organizations/acme/hello.sql"));
		// A missing resource throws a ServiceException whose message names the requested path.
		assertTrue(assertThrows(ServiceException.class, () -> ResourceIndexer.getString(ResourceType.SQL, "none", "none.sql")).getMessage().contains("none.sql"));
		inFolder(() -> {
			write("a");
			// t.txt resolves through the temporary-folder loader that inFolder installs.
			assertEquals("a", ResourceIndexer.getString(ResourceType.LOGIC, "t", "t.txt"));
			write("b");
			ResourceIndexer.clearLogicCache();
			ResourceIndexer.clearSqlCache();
			assertEquals("b", ResourceIndexer.getString(ResourceType.LOGIC, "t", "t.txt"));
		});
	}

	@ParameterizedTest
	@ValueSource(strings = {"prod", "preview"})
	void logicAndSqlSourceAreCachedUntilCleared(String profile) throws Throwable {
		context(profile);
		inFolder(() -> {
			write("a");
			ResourceIndexer.getString(ResourceType.LOGIC, "t", "t.txt");
			ResourceIndexer.getString(ResourceType.SQL, "t", "t.txt");
			write("b");
			// Without clearing, LOGIC still returns the first text, which shows that prod and
			// preview cache it.
			assertEquals("a", ResourceIndexer.getString(ResourceType.LOGIC, "t", "t.txt"));
			ResourceIndexer.clearLogicCache();
			assertEquals("b", ResourceIndexer.getString(ResourceType.LOGIC, "t", "t.txt"));
			// SQL source comes back prefixed with $, and its cache is cleared separately from the
			// logic cache.
			assertEquals("$a", ResourceIndexer.getString(ResourceType.SQL, "t", "t.txt"));
			ResourceIndexer.clearSqlCache();
			assertEquals("$b", ResourceIndexer.getString(ResourceType.SQL, "t", "t.txt"));
		});
	}

	/** 按profile启动环境与资源索引 **/
	private static AnnotationConfigApplicationContext context(String... profiles) {
		// Registering only ApplicationUtils and ResourceIndexer keeps ModuleMapper out of the
		// context; profiles must be set before refresh to take effect.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().setActiveProfiles(profiles);
		context.register(ApplicationUtils.class, ResourceIndexer.class);
		context.refresh();
		return context;
	}

	private void write(String text) throws Exception {
		Files.writeString(dir.resolve("t.txt"), text);
	}

	private void inFolder(Executable body) throws Throwable {
		// The parent is the test's own loader, so the normal classpath resources stay visible next
		// to t.txt.
		inLoader(new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader()), body);
	}

	private static void inLoader(ClassLoader loader, Executable body) throws Throwable {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// The old loader is restored in finally, so later tests see the normal classpath even if
		// the body throws.
		thread.setContextClassLoader(loader);
		try {
			body.execute();
		} finally {
			thread.setContextClassLoader(old);
		}
	}
}
