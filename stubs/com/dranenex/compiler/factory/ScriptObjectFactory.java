// Stand-in for the maker's platform (com.dranenex.compiler), which no registry serves: only what this engine calls.
package com.dranenex.compiler.factory;

import com.dranenex.compiler.ClassMeta;
import com.dranenex.compiler.CompilerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles a ClassMeta in memory with the JDK's compiler and returns a new instance; each call
 * defines its classes in a loader of its own, so compiling a name again takes effect.
 */
public class ScriptObjectFactory {

	@SuppressWarnings("unchecked")
	public static <T> T getObject(final ClassMeta<T> classMeta) throws CompilerException {
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null) {
			parent = ScriptObjectFactory.class.getClassLoader();
		}
		try {
			if (!classMeta.isCompiled()) {
				return (T) Class.forName(classMeta.getClassName().trim(), true, parent).newInstance();
			}
			final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
			JavaFileManager fileManager = new ForwardingJavaFileManager<StandardJavaFileManager>(
					compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
				@Override
				public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind, FileObject sibling) {
					return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
						@Override
						public OutputStream openOutputStream() {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							classes.put(name, out);
							return out;
						}
					};
				}
			};
			JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + classMeta.getClassName() + ".java"), JavaFileObject.Kind.SOURCE) {
				@Override
				public CharSequence getCharContent(boolean ignoreEncodingErrors) {
					return classMeta.getJavaCode();
				}
			};
			boolean compiled = compiler.getTask(null, fileManager, diagnostics,
					Arrays.asList("-proc:none", "-classpath", classPath(parent)), null, Collections.singletonList(source)).call();
			if (!compiled) {
				StringBuilder errors = new StringBuilder();
				for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
					errors.append(diagnostic.getLineNumber()).append(": ").append(diagnostic.getMessage(null)).append("\n");
				}
				throw new CompilerException(classMeta, errors.toString());
			}
			ClassLoader loader = new ClassLoader(parent) {
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException {
					ByteArrayOutputStream out = classes.get(name);
					if (out == null) {
						throw new ClassNotFoundException(name);
					}
					byte[] bytes = out.toByteArray();
					return defineClass(name, bytes, 0, bytes.length);
				}
			};
			return (T) loader.loadClass(classMeta.getClassName()).newInstance();
		} catch (ReflectiveOperationException | URISyntaxException | RuntimeException | LinkageError e) {
			throw new CompilerException(classMeta, e.toString());
		}
	}

	/**
	 * The JVM's class path and the class paths of the URL loaders the scripts' classes come from.
	 */
	private static String classPath(ClassLoader loader) throws URISyntaxException {
		Set<String> paths = new LinkedHashSet<String>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		for (ClassLoader l = loader; l != null; l = l.getParent()) {
			if (l instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) l).getURLs()) {
					paths.add(new File(url.toURI()).getPath());
				}
			}
		}
		return String.join(File.pathSeparator, paths);
	}
}
