/*
 * Builds a name-to-settings map of modules when the component is constructed, starting from the
 * root module.xml on the resource path and following its import entries to further module.xml
 * files. Each parsed file adds one entry per subdirectory of the /organizations/ resource folder,
 * then loads its imports, then its own module elements, all into one static insertion-ordered map.
 * getMap hands that map out directly. A missing root file fails construction, while a missing
 * imported file is skipped.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.io.IOTools;

import cn.hutool.core.util.URLUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * [模块定义加载器]
 *
 */
@Component
public class ModuleMapper {
	
	/** 日志 **/
	private static final Logger LOGGER = LoggerFactory.getLogger(ModuleMapper.class);
	/** 模块定义文件名 **/
	private static final String MODULE_FILE_NAME = "module.xml";
	/** 模块标签 **/
	private static final String MODULE_NAME = "module";
	
	/** 导入模块标签 **/
	private static final String IMPORT_NAME = "import";
	
	/**
	 * Keyed by module name, and each value holds "name" and "path" plus, for declared modules,
	 * "upload". It is reassigned on every construction, so all instances share the latest map.
	 */
	private static Map<String, Map<String, String>> map;
	
	public ModuleMapper() {
		loadMap();
	}
	
	public Map<String, Map<String, String>> getMap() {
		return map;
	}
	
	/**
	 * The root file must exist, and its absence reaches the error callback and throws code 506;
	 * non-root files are checked first and skipped when absent.
	 */
	private void loadModuleFile(String path, boolean isRoot) {
		if(!isRoot) {
			if(!IOTools.hasResource(path)) {
				return;
			}
		}
		
		IOTools.getStream(path, stream -> {
			try {
				parseModule(stream);
			} catch (DocumentException e) {
				// Parse failures are rethrown unchecked, so they propagate out of the constructor.
				throw new RuntimeException(e);
			}
		}, errorPath -> {
			throw new ServiceException("项目根路径模块定义文件[" + MODULE_FILE_NAME + "]未找到，相关路径："+errorPath, 506);
		});
	}
	
	private void loadMap() {
		map = new LinkedHashMap<String, Map<String, String>>();
		loadModuleFile(MODULE_FILE_NAME, true);
	}

	
	private void parseModule(InputStream stream) throws DocumentException {
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A rejected feature setting is reported as a DocumentException, like other parse
			// errors.
			throw new DocumentException(e.getMessage(), e);
		}
		Document document = reader.read(stream);
		Element root = document.getRootElement();
		String name;
		String upload;
		String path;
		Map<String, String> module;
		Element elm;
		Iterator<Element> it;
		Iterator<Element> ite;

		//组织机构
		URL url = ModuleMapper.class.getResource("/organizations/");
		// This runs on every parse, including each imported file, so organization entries are put
		// again with the same values; a folder "/organizations/north/" yields {name=north,
		// path=organizations}. If the URL does not resolve to a listable directory, listFiles
		// returns null and the step is skipped.
		if(url != null) {
			File file = new File(URLUtil.getDecodedPath(url));
			File[] array = file.listFiles();
			if(array != null) {
				for(File f : array) {
					if(f.isDirectory()) {
						name = f.getName();
						module = new HashMap<String, String>(3);
						module.put("name", name);
						module.put("path", "organizations");
						map.put(name, module);
						LOGGER.info("组织机构模块：["+name+"]加载完成");
					}
				}
			}
		}
		
		//导入
		ite = root.elementIterator(IMPORT_NAME);
		while(ite.hasNext()) {
			elm = ite.next();
			name = elm.attribute("name").getValue();
			LOGGER.info("====从模块集[" + name + "]导入模块====");
			// The recursion finishes before this file's own module elements are read, so a module
			// declared here replaces a same-named imported one while keeping that key's first
			// position in the map.
			loadModuleFile(name + "/" + MODULE_FILE_NAME, false);
			LOGGER.info("====从默认目录导入模块====");
		}

		//模块
		it = root.elementIterator(MODULE_NAME);
		while (it.hasNext()) {
			elm = it.next();
			name = elm.attribute("name").getValue();
			// A missing upload or path attribute is stored as a null value.
			upload = elm.attributeValue("upload");
			path = elm.attributeValue("path");
			module = new HashMap<String, String>(3);
			module.put("name", name);			
			module.put("upload", upload);			
			module.put("path", path);			
			map.put(name, module);
			LOGGER.info("模块：["+name+"]加载完成");
		}
	}
}
