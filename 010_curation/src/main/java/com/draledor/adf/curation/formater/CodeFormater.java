/*
 * Reformats a Java source file in place with the Eclipse JDT formatter. The constructor builds one
 * formatter from Eclipse default settings with Java 1.8 compliance, source and target levels, and
 * enum constants wrapped one per line. formatFile reads the file, rejoins its lines, formats the
 * whole text as a compilation unit and writes the result back over the same file. getInstance
 * keeps one shared instance in a static field.
 */
package com.draledor.adf.curation.formater;

import com.draledor.adf.curation.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jdt.internal.formatter.DefaultCodeFormatter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.TextEdit;

public class CodeFormater {
	private Map options;

	private CodeFormatter codeFormatter = null;

	/**
	 * The log category is FileUtil's class, not this one.
	 */
	Log log = LogFactory.getLog(FileUtil.class);
	public static CodeFormater codeFormater = null;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static CodeFormater getInstance() {
		if (codeFormater == null)
			return codeFormater = new CodeFormater();
		return codeFormater;
	}

	public CodeFormater() {
		init();
	}

	private void init() {
		options = DefaultCodeFormatterConstants.getEclipseDefaultSettings();
		options.put(
				JavaCore.COMPILER_COMPLIANCE,
				JavaCore.VERSION_1_8);
		options.put(
				JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM,
				JavaCore.VERSION_1_8) ;
		options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_8) ;
		options.put(DefaultCodeFormatterConstants.FORMATTER_ALIGNMENT_FOR_ENUM_CONSTANTS,
				DefaultCodeFormatterConstants.createAlignmentValue(true, DefaultCodeFormatterConstants.WRAP_ONE_PER_LINE, DefaultCodeFormatterConstants.INDENT_ON_COLUMN));
		codeFormatter = new DefaultCodeFormatter(options);
	}
	@SuppressWarnings("deprecation")
	public void formatFile(String sourceFileName) {		
		File file = new File(sourceFileName) ;
		// Every line, the last included, is followed by this separator, so the rebuilt text always
		// ends with one.
		String lineSeperator = System.getProperty("line.separator");
		try {
		// The overload with no charset reads with the platform default charset.
		List<String> strings = FileUtils.readLines(file);
		StringBuilder sb = new StringBuilder() ;
			strings.forEach(line->{
				sb.append(line) ;
				sb.append(lineSeperator) ;
			});
		String contents = sb.toString();
		IDocument doc = new Document(contents);
		// Formats the whole text, offset 0 to its length, with no starting indent; format returns
		// null when it cannot format the text, and the file is then left as it was.
		TextEdit edit = codeFormatter.format(CodeFormatter.K_COMPILATION_UNIT, contents, 0, contents.length(), 0, lineSeperator) ;
		
		if (edit != null) {
			edit.apply(doc);
			String output = doc.get();
			FileUtil.writeFile(output, sourceFileName);	
			log.debug(">>>>>>>>>>>>>>>>>>>>>java>>>>>>>>>>>>>>:");
			log.debug(output);	
		}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(">>>>>>>>>>>>>>>>>formater file error:", e);
		}
	}
}
