/*
 * Stand-in for Bukkit's FileConfiguration: top-level YAML settings, read and written with
 * SnakeYAML, that fall back to their defaults.
 */
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Only top-level keys are read: a dotted path such as a.b is looked up as one key, not followed
 * into nested sections as in Bukkit.
 */
public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private final String header;
	private final String defaultHeader;
	private final Options options = new Options();

	public FileConfiguration(String yaml, String defaultsYaml) {
		values = parse(yaml);
		defaults = parse(defaultsYaml);
		header = header(yaml);
		defaultHeader = header(defaultsYaml);
	}

	private static Map<String, Object> parse(String yaml) {
		Map<String, Object> map = new Yaml().load(yaml);
		return map == null ? new LinkedHashMap<>() : map;
	}

	// The comment lines at the top of the file
	private static String header(String yaml) {
		return yaml.lines().takeWhile(line -> line.startsWith("#")).map(line -> line + "\n").collect(Collectors.joining());
	}

	public Options options() {
		return options;
	}

	private Object get(String path) {
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}

	public int getInt(String path) {
		return get(path) instanceof Number number ? number.intValue() : 0;
	}

	public double getDouble(String path) {
		return get(path) instanceof Number number ? number.doubleValue() : 0;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean flag && flag;
	}

	/**
	 * A null value is stored and then hides the default, where Bukkit removes the key.
	 */
	public void set(String path, Object value) {
		values.put(path, value);
	}

	// The values, with the defaults that aren't set when copyDefaults is on
	public String saveToString() {
		Map<String, Object> saved = new LinkedHashMap<>();
		if (options.copyDefaults)
			saved.putAll(defaults);
		saved.putAll(values);
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return (header.isEmpty() && options.copyHeader ? defaultHeader : header) + new Yaml(dumper).dump(saved);
	}

	public static class Options {
		private boolean copyDefaults;
		private boolean copyHeader;

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}

		public Options copyHeader(boolean value) {
			copyHeader = value;
			return this;
		}
	}
}
