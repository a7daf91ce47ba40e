/*
 * Holds INI-style settings as named sections of string pairs, read from and written back to one
 * file in a chosen charset. fromIni fills a Config by parsing the file line by line. setData
 * changes one pair and can save at once, and save rewrites the whole file from what is held in
 * memory.
 */
package com.syrevo.box.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置文件，INI格式：[section] 与 key=value
 */
public class Config {
	/**
	 * Section order follows first appearance, kept by the LinkedHashMap; key order within a
	 * section is not kept, as each section is a HashMap.
	 */
	private final Map sections = new LinkedHashMap();
	private boolean isini = false;
	private String path;
	private String charset = "utf-8";

	/**
	 * 读取INI配置文件
	 * 
	 * @param path
	 *            文件路径
	 * @param create
	 *            文件不存在时是否返回空配置
	 * @param charset
	 *            文件编码
	 * @return 配置，文件无法读取且create为false时返回null
	 */
	public static Config fromIni(String path, boolean create, String charset) {
		Config config = new Config();
		config.setIsini(true);
		config.setPath(path);
		config.charset = charset;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(path), charset))) {
			HashMap section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line is trimmed; a line before any header or with nothing before '=' is
				// skipped, and the value may itself hold '=', e.g. a = b=c stores a with value
				// b=c.
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					// A header seen twice reopens the same section, so its pairs merge and a later
					// duplicate key wins.
					section = config.section(line.substring(1, line.length() - 1));
				} else if (section != null && eq > 0) {
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			// With create true, pairs read before a failing read stay in the returned config.
			return create ? config : null;
		}
		return config;
	}

	private HashMap section(String name) {
		if (!sections.containsKey(name))
			sections.put(name, new HashMap());
		return (HashMap) sections.get(name);
	}

	public boolean containsKey(String section) {
		return sections.containsKey(section);
	}

	/**
	 * @return 该段的全部键值，段不存在时返回null
	 */
	public HashMap get(String section) {
		return (HashMap) sections.get(section);
	}

	/**
	 * 设置键值
	 * 
	 * @param save
	 *            是否立即保存到文件
	 */
	public void setData(String section, String key, String value, boolean save) {
		section(section).put(key, value);
		if (save)
			save();
	}

	/**
	 * 按文件编码写入文件，目录不存在时创建；非INI时不写段名
	 */
	public void save() {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(file), charset))) {
			for (Object name : sections.keySet()) {
				// Without isini the pairs of all sections are written with no headers between
				// them.
				if (isini)
					writer.println("[" + name + "]");
				for (Object e : ((HashMap) sections.get(name)).entrySet())
					writer.println(((Map.Entry) e).getKey() + "=" + ((Map.Entry) e).getValue());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setIsini(boolean isini) {
		this.isini = isini;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
