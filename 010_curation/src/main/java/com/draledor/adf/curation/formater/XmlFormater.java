/*
 * Pretty-prints an XML file in place with dom4j. format reads the file's lines and joins them with
 * line feeds. It parses the text with external entities and external DTD loading turned off. It
 * writes the document out in dom4j's pretty-print layout, using the encoding from the
 * "file.encoding" property of PropertiesUtil, and overwrites the original file. It returns false
 * after logging a parse, SAX or I/O error, and true otherwise; getInstance keeps one shared
 * instance in a static field.
 */
package com.draledor.adf.curation.formater;

import com.draledor.adf.curation.util.FileUtil;
import com.draledor.adf.curation.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlFormater {

	public static XmlFormater xmlFormater = null;
	
	Log log = LogFactory.getLog(FileUtil.class);

	public static XmlFormater getInstance() {
		if (xmlFormater == null)
			return xmlFormater = new XmlFormater();
		return xmlFormater;
	}

	/**
	 * 格式化xml
	 */
	public boolean format(String path) {
		StringWriter out = null;
        // Default encoding, replaced by the configured property before anything is written.
        String encode = "UTF-8";
		try {
			PropertiesUtil instance = PropertiesUtil.getInstance() ;
			encode = instance.getProperty("file.encoding") ;
			
			List<String> strings = FileUtils.readLines(new File(path));
			StringBuilder builder = new StringBuilder(300) ;
			// Lines are joined with a line break, so text split across lines keeps its line break.
			strings.forEach(line->{
				builder.append(line).append('\n') ;
			});
			String content = builder.toString() ;
			
			SAXReader reader = new SAXReader();
			// no external entities or DTDs are resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			StringReader in = new StringReader(content);
			Document doc = reader.read(in);
			OutputFormat formater = OutputFormat.createPrettyPrint();
			// This encoding is what dom4j writes into the XML declaration of the output.
			formater.setEncoding(encode);

			out = new StringWriter();
			XMLWriter writer = new XMLWriter(out, formater);
			writer.write(doc);
			// Closing the XMLWriter flushes it into the StringWriter, so the buffer holds the full
			// output before it is saved.
			writer.close();
			out.flush();
			if(out!=null){
				FileUtil.writeFile(out.getBuffer().toString(), path) ;
			}
			log.debug(">>>>>>>>>>>>>>>>>>>>>xml>>>>>>>>>>>>>>:");
			log.debug(out.toString());	
		} catch (DocumentException e) {
			e.printStackTrace();
			log.error(">>>>>>>>>>formater xml error[DocumentException]:", e);
			return false ;
		} catch (SAXException e) {
			e.printStackTrace();
			log.error(">>>>>>>>>>formater xml error[SAXException]:", e);
			return false ;
		} catch (IOException e) {
			e.printStackTrace();
			log.error(">>>>>>>>>>formater xml error[IOException]:", e);
			return false ;
		} finally{
			try {
				if(out!=null){
					out.close() ;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when none of the caught exceptions occurred.
		return true ;
	}

	/**
	 * Formats one fixed local file when the class is run directly.
	 */
	public static void main(final String[] args) throws Exception {
		String path = "C:\\tmp\\pangea\\test1\\OMPGdmUnitEvolController001.xml";
		new XmlFormater().format(path);
	}
}
