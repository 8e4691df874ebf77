/*
 * Builds two Lucene analyzers once, when the class loads, and combines them into one per-field
 * analyzer. The common analyzer treats each value as a single token. It lowercases and trims that
 * token and drops it if it is too long. The text analyzer splits values into words and removes
 * English stop words, and the wrapper uses it only for the "_text_" field. If building either
 * analyzer throws, the error is logged and that analyzer stays null.
 */
package com.draledor.adf.grid.indexer.lucene;

import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

/*
    Analyzer of ADF
 */
public final class AdfAnalyzerFactory {

  /**
   * This resource path is read through the builder's resource loader when the text analyzer is
   * built; "wordset" format expects one word per line.
   */
  private final static String FILE_STOPWORDS = "lucene/stopwords_en.txt";

  private static Analyzer commonAnalyzer = null;
  private static Analyzer textAnalyzer = null;

  static {
    // Both analyzers are built exactly once here and shared by every wrapper that
    // createAdfAnalyzer returns.
    commonAnalyzer = createCommonAnalyzer();
    textAnalyzer = createTextAnalyzer();
  }

  /*
      create the common text analyzer used for string field
   */
  private static Analyzer createCommonAnalyzer() {
    CustomAnalyzer keyWordAnalyzer = null;
    try {
      keyWordAnalyzer = CustomAnalyzer.builder()
          .withTokenizer("keyword")
          .addTokenFilter("lowercase")
          .addTokenFilter("trim")
          .addTokenFilter("length", "max", String.valueOf(10000), "min", "0")
          .build();
    } catch (IOException e) {
      LogUtil.getCoreLog().error("create common analyzer error:", e);
    }
    return keyWordAnalyzer;
  }

  /*
      create the general text analyzer used for _text_ field
   */
  private static Analyzer createTextAnalyzer() {
    Map<String, String> stopParams = new HashMap<>();
    stopParams.put("ignoreCase", "true");
    stopParams.put("words", FILE_STOPWORDS);
    stopParams.put("format", "wordset");

    CustomAnalyzer analyzer = null;
    try {
      analyzer = CustomAnalyzer.builder()
          .withTokenizer("standard")
          .addTokenFilter("standard")
          .addTokenFilter("lowercase")
          .addTokenFilter("trim")
          .addTokenFilter("stop", stopParams)
          .build();
    } catch (IOException e) {
      LogUtil.getCoreLog().error("create text analyzer error:", e);
    }
    return analyzer;
  }

  /**
   * Each call returns a new wrapper over the same two shared analyzers; any field other than
   * "_text_" falls back to the common analyzer.
   */
  public static Analyzer createAdfAnalyzer() {
    // _text_ field need the general analyzer
    Map<String, Analyzer> analyzerPerField = new HashMap<>();
    analyzerPerField.put("_text_", textAnalyzer);

    PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(commonAnalyzer,
        analyzerPerField);
    return aWrapper;
  }

}
