// Stand-in for the maker's platform (com.dranenex.compiler), which no registry serves: only what this engine calls.
package com.dranenex.compiler;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class to compile at run time: its name, imports, the interface it implements and its methods
 * (header and body); or, with the name alone, an existing class to load.
 */
public class ClassMeta<T> {

	private String className;

	private String interfaceName;

	private final Set<String> imports = new LinkedHashSet<String>();

	private final Map<String, String> methods = new LinkedHashMap<String, String>();

	/** The compiler's messages for the last compilation that failed. */
	String errors = "";

	public ClassMeta(String className) {
		this.className = className;
	}

	public ClassMeta(String className, String methodHeader, String body, String[] imports) {
		this(className);
		if (imports != null) {
			for (String name : imports) {
				addImports(name);
			}
		}
		if (methodHeader != null && !methodHeader.trim().isEmpty()) {
			addMethod(methodHeader, body);
		}
	}

	/**
	 * Class names separated by ';', ',' or white space; empty entries are skipped.
	 */
	public void addImports(String names) {
		if (names == null) {
			return;
		}
		for (String name : names.split("[;,\\s]+")) {
			if (!name.isEmpty() && !"null".equals(name)) {
				imports.add(name);
			}
		}
	}

	public void setInterface(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * A later method with the same header replaces the body of the earlier one.
	 */
	public void addMethod(String methodHeader, String body) {
		methods.put(methodHeader, body);
	}

	/**
	 * False for a ClassMeta that only names an existing class.
	 */
	public boolean isCompiled() {
		return interfaceName != null || !methods.isEmpty();
	}

	public String getJavaCode() {
		StringBuilder code = new StringBuilder();
		for (String name : imports) {
			code.append("import ").append(name).append(";\n");
		}
		code.append("public class ").append(className);
		if (interfaceName != null) {
			code.append(" implements ").append(interfaceName);
		}
		code.append(" {\n");
		for (Map.Entry<String, String> method : methods.entrySet()) {
			code.append(method.getKey()).append(" {\n").append(method.getValue()).append("\n}\n");
		}
		return code.append("}\n").toString();
	}

	@Override
	public String toString() {
		return "【" + className + "】" + errors;
	}
}
