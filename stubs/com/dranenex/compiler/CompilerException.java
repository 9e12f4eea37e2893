// Stand-in for the maker's platform (com.dranenex.compiler), which no registry serves: only what this engine calls.
package com.dranenex.compiler;

import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * A class of a ClassMeta that did not compile, load or instantiate.
 */
public class CompilerException extends CustomException {

	private static final long serialVersionUID = 1L;

	private final ClassMeta<?> classInfo;

	public CompilerException(ClassMeta<?> classInfo, String errors) {
		super("compiler", "脚本类【" + classInfo.getClassName() + "】不能生成：" + errors);
		classInfo.errors = errors;
		this.classInfo = classInfo;
	}

	public ClassMeta<?> getClassInfo() {
		return classInfo;
	}
}
