/*
 * Turns a textual join condition into two parallel renderings: a Lucene-style query (equality as
 * ':', AND, OR) and a verify expression (==, &&, ||). The constructor runs the ANTLR lexer and
 * parser, then parseCondRecur walks the tree and hands operator nodes to parseCondRecur2LR, which
 * renders each operand into its own builders before splicing them around the operator and any
 * parenthesis tokens. During the walk, each equality stores its first child in lastField, so a
 * dotted column met later in the same equality is mapped back to it in preCol2viewCol.
 * calcQueryCondForSubUpdate then uses that map to rewrite both strings so view column references
 * point to sub columns.
 */
package com.draledor.adf.grid.view3.parse.antlr;

import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;

/**
 * All state is filled once by the constructor; running parseCond again on the same instance would
 * append to the collections a second time.
 */
public class ViewJoinCondition {
	

	String cond = null;


	// 处理parse过程中用的
	private String lastField = null;
	
	/**
	 * preceding column (alias.column) -> condition columns compared with it
	 */
	Map<String, List<String>> preCol2viewCol = new HashMap<>();
	
	
	public ViewJoinCondition(String cond) {
		this.cond = cond;
		// Parsing is eager, so an unparsable condition makes construction throw ADFException.
		parseCond();
	} 
	
	/**
	 * 执行parse
	 */
	void parseCond() {
		try{
			
		ANTLRStringStream input = new ANTLRStringStream(cond);
		ViewJoinConditionLexer lex = new ViewJoinConditionLexer(input);
		CommonTokenStream tokens = new CommonTokenStream(lex);
		ViewJoinConditionParser parser = new ViewJoinConditionParser(tokens);
		ViewJoinConditionParser.conds_return r = parser.conds();
		CommonTree t = r.getTree();
		
		StringBuilder sbLuceneQuery = new StringBuilder();
		StringBuilder sbVerifyExpression = new StringBuilder();

		// The top-level builders collect the whole condition; nested operands get their own
		// builders inside parseCondRecur2LR.
		parseCondRecur(t, sbLuceneQuery, sbVerifyExpression);
		
		queryCond = sbLuceneQuery.toString();
		verifyExpression = sbVerifyExpression.toString();
		
		// Must run after queryCond and verifyExpression are set, since it reads them through the
		// getters.
		calcQueryCondForSubUpdate();
		
		
		}catch(Exception e){
			// Any failure, including the [main.] rejection thrown by calcQueryCondForSubUpdate, is
			// logged with the raw condition and rethrown wrapped in ADFException.
			LogUtil.getCoreLog().warn("error parsing join condition ["+cond+"]", e);
			throw new ADFException(e);
		}
		
	}

	/**
	 * 计算queryCondForSubUpdate, vrfyExprForSubUpdate
	 */
	void calcQueryCondForSubUpdate() {
		String qcond = getQueryCond();
		String vexpr = getVerifyExpression();
		
	
		Map<String, List<String>> preCol2viewCol = getPreCol2viewCol();
		
		for (Map.Entry<String, List<String>> ent:preCol2viewCol.entrySet()){
			String precol = ent.getKey();
			List<String> vcs = ent.getValue();
			for (String vc:vcs){
				String pc = precol;
				// Only a view. prefix is stripped, so view.col1 becomes col1; a prefix other than
				// view. or main. stays whole in pc.
				if(pc.startsWith("view.")) pc = pc.substring(5) ;
				else if(pc.startsWith("main.")) 
					throw new IllegalArgumentException("[main.] NOT supported. use [view.] only.");
				
				// condCol2viewCol
				if(!condCol2viewCol.containsKey(vc)){
					condCol2viewCol.put(vc, new ArrayList<>());
				}
				// condCol2viewCol is the inverse of preCol2viewCol, keyed by condition column and
				// holding the stripped view column.
				condCol2viewCol.get(vc).add(pc);
				
				String s = QueryHelper.buildCriteria(pc).is("sub."+vc).toQueryString();
				String s2 = pc + " == sub."+vc;
				
				// The lookarounds stop partial matches, so MainCol1:view.col1 is replaced but
				// xMainCol1:view.col1 and MainCol1:view.col10 are not; backslashes in the
				// replacement are doubled because replaceAll treats them as escapes.
				qcond = qcond.replaceAll("(?<![\\w.])" + Pattern.quote(vc+":"+precol) + "(?![\\w.])", s.replaceAll("\\\\","\\\\\\\\"));
				// Same rewrite for the verify expression: MainCol1 == view.col1 becomes col1 ==
				// sub.MainCol1, putting the view column on the left.
				vexpr = vexpr.replaceAll("(?<![\\w.])" + Pattern.quote(vc + " == " + precol) + "(?![\\w.])", s2.replaceAll("\\\\","\\\\\\\\"));
				
			}
		
		}
		
		this.queryCondForSubUpdate = qcond;
		this.vrfyExprForSubUpdate = vexpr;
	}
	

	/**
	 * Node types EQ, AND and OR are the equality, AND and OR nodes; any other type fails here, so
	 * parseCondRecur2LR may only be called on these.
	 */
	String getMiddleTextLQ(int nodetype){
		if(nodetype==ViewJoinConditionParser.EQ) return ":";
		if(nodetype==ViewJoinConditionParser.AND) return " AND ";
		if(nodetype==ViewJoinConditionParser.OR) return " OR ";
		throw new ADFException("unkown node type for lucene query " + nodetype);
	}
	
	/**
	 * Verify-expression counterpart of getMiddleTextLQ, accepting the same three node types.
	 */
	String getMiddleTextVE(int nodetype){
		if(nodetype==ViewJoinConditionParser.EQ) return " == ";
		if(nodetype==ViewJoinConditionParser.AND) return " && ";
		if(nodetype==ViewJoinConditionParser.OR) return " || ";		
		throw new ADFException("unkown node type for verify " + nodetype);
	}
	

	/**
	 * Emits parenthesis children in place and puts the operator between the first two
	 * non-parenthesis children; any further non-parenthesis children are not rendered.
	 */
	void parseCondRecur2LR(CommonTree root, StringBuilder sbLuceneQuery, StringBuilder sbVerifyExpression){		
		int nodetype = root.getType();
		String middleTextLQ  = getMiddleTextLQ(nodetype);
		String middleTextVE  = getMiddleTextVE(nodetype);
		int cc = root.getChildCount();
		
		CommonTree left = null;
		CommonTree right = null;
		
		// 括号
		int paren1pos = cc;
		// paren1pos starts at cc, meaning no parenthesis seen yet, and drops to the index of the
		// first parenthesis child met.
		int leftpos = -1;
		
		for (int i=0; i<cc; i++){
			CommonTree t = (CommonTree)root.getChild(i);
			int tt = t.getToken().getType();
			
			// parenthesis tokens are copied as they are
			if(tt==ViewJoinConditionParser.LPAREN || tt==ViewJoinConditionParser.RPAREN){
				String txt = t.getText();
				sbLuceneQuery.append(txt);
				sbVerifyExpression.append(txt);
				if(i<paren1pos) paren1pos = i;
				continue;
			}
			
			// left
			if(left==null) {
				left = t;
				leftpos = i;
				
				StringBuilder sblLQ = new StringBuilder();
				StringBuilder sblVE = new StringBuilder();
				// The left operand is rendered into fresh builders so an EQ below it sees only its
				// own text when checking for a view reference.
				parseCondRecur(left, sblLQ, sblVE);
				sbLuceneQuery.append(sblLQ);
				sbVerifyExpression.append(sblVE);
				
				// 连接符号，不过前面已经有开杠的情况
				if(leftpos<paren1pos) {
					sbLuceneQuery.append(middleTextLQ);
					sbVerifyExpression.append(middleTextVE);
				}
				continue;
			}
			
			if(right==null) {
				right = t;
			
				StringBuilder sbrLQ = new StringBuilder();
				StringBuilder sbrVE = new StringBuilder();
				
				parseCondRecur(right, sbrLQ, sbrVE);
				
				// 连接符号
				if(leftpos>paren1pos) {
					sbLuceneQuery.append(middleTextLQ);
					sbVerifyExpression.append(middleTextVE);
				}
				
				sbLuceneQuery.append(sbrLQ);
				sbVerifyExpression.append(sbrVE);
			}
			
		}// for
		
	}// parseCondRecur2LR
		
	/**
	 * Dispatches on node type: EQ, AND and OR go through parseCondRecur2LR, DOT becomes
	 * alias.column, and any other node is copied as its text followed by its children in order.
	 */
	void parseCondRecur(CommonTree root, StringBuilder sbLuceneQuery, StringBuilder sbVerifyExpression){
		int roottype = root.getType();
		
		
		if(roottype==ViewJoinConditionParser.EQ) {
			CommonTree left = (CommonTree)root.getChild(0);
			// lastField is read by the DOT branch while the rest of this equality is walked,
			// linking view.col1 back to this condition column.
			lastField = left.getText();
			if(!condColumns.contains(lastField)) condColumns.add(lastField);
			parseCondRecur2LR(root, sbLuceneQuery, sbVerifyExpression);
			
			String sbq = sbLuceneQuery.toString();
			// The builder starts empty here, so it holds only this equality; one with no :view.
			// reference, such as ConstCol:ASDF, is also kept as a constant join.
			if(sbq.indexOf(":view.")<0) {
				constJoinsQryCond.add(sbq);
				constJoinsVrfyExpr.add(sbVerifyExpression.toString());
			}
			
			// 不再处理middle
			return;
		}
		

		else if(roottype==ViewJoinConditionParser.AND) {
			// middle
			parseCondRecur2LR(root, sbLuceneQuery, sbVerifyExpression);
			return;
		}
		
		else if(roottype==ViewJoinConditionParser.OR) {
			
			// middle
			parseCondRecur2LR(root, sbLuceneQuery, sbVerifyExpression);			
			return;
		}
		

		
		else if(roottype==ViewJoinConditionParser.DOT) {
			// for dot , get column alias 
			root.getChildren();
			CommonTree left = (CommonTree)root.getChild(0);
			CommonTree right = (CommonTree)root.getChild(1);
			
			// A DOT node with children view and col1 yields view.col1.
			String adotc = left.getText()+"."+right.getText();
			sbLuceneQuery.append(adotc);
			sbVerifyExpression.append(adotc);
			
			if(!precedingColumns.contains(adotc)) precedingColumns.add(adotc);
			
			if(!preCol2viewCol.containsKey(adotc)){
				preCol2viewCol.put(adotc, new ArrayList<>());
			}
			
			// Maps the dotted column to the condition column of the enclosing equality; a repeated
			// pair adds a duplicate entry.
			preCol2viewCol.get(adotc).add(lastField);
			return;
		}
		

		else
		{
			// 通常叶子
			String rootText = root.getText();
			
			sbLuceneQuery.append(rootText);
			sbVerifyExpression.append(rootText);
			
			int cnt = root.getChildCount();
			// Children are appended right after the parent's text with no separator.
			for(int i=0; i<cnt; i++) {
				CommonTree c = (CommonTree)root.getChild(i);
				parseCondRecur(c, sbLuceneQuery, sbVerifyExpression);
			}
			
		}


	}
		
	
	/*
	 * field objects
	 */
	
	// columns on the left side of each equality
	List<String> condColumns = new ArrayList<>();
	
	
	// format: alias.columnname
	List<String> precedingColumns = new ArrayList<>();
	

	// condition column -> view columns, 1:n
	Map<String, List<String>> condCol2viewCol = new HashMap<>();
	
	// lucene query built from the condition
	String queryCond = null;
	// formatted for verification
	// [==, &&, ||] + alias.columnname can be used.
	String verifyExpression = null;
	
	
	// queryCond with view column references replaced by sub columns
	String queryCondForSubUpdate = null;
	
	// verifyExpression with view column references replaced by sub columns
	String vrfyExprForSubUpdate = null;
	
	
	// equalities without view column reference, as lucene query
	List<String> constJoinsQryCond = new ArrayList<>();
	// equalities without view column reference, as verify expression
	List<String> constJoinsVrfyExpr = new ArrayList<>();

	/*
	 * getters/setters
	 */
	
	/**
	 * @return the precedingColumns
	 */
	public List<String> getPrecedingColumns() {
		// Returns the internal list itself, so caller changes affect this instance.
		return precedingColumns;
	}


	/**
	 * @param precedingColumns the precedingColumns to set
	 */
	public void setPrecedingColumns(List<String> precedingColumns) {
		this.precedingColumns = precedingColumns;
	}

	
	/**
	 * Prints each derived result for a sample condition mixing view joins, a constant join and
	 * nested parentheses.
	 */
	public static void main(String[] args) throws Exception {
		String cond = "(mdmMaterialNumber=view.materialNumber) and MainCol1 = view.col1 and ConstCol = ASDF and MainCol = view.col1 aND zSourceSystemCode=view.sourceSystem and ((((col1 = \"ASDF\" or (col1=\"1234\"))) or col=\"5678\"))";
		System.out.println("cond=" + cond);


		ViewJoinCondition vjc = new ViewJoinCondition(cond);  
		
		
		System.out.println("vjc.getCondColumns()=" + vjc.getCondColumns());
		
		System.out.println("vjc.getPrecedingColumns()=" + vjc.getPrecedingColumns());
		
		System.out.println("vjc.getPreCol2viewCol()=" + vjc.getPreCol2viewCol());
		System.out.println("vjc.getCondCol2viewCol()=" + vjc.getCondCol2viewCol());
		
		System.out.println("vjc.getQueryCond()=" + vjc.getQueryCond());
		System.out.println("vjc.getQueryCondForSubUpdate()=" + vjc.getQueryCondForSubUpdate());
		
		System.out.println("vjc.getVerifyExpression()=" + vjc.getVerifyExpression());
		System.out.println("vjc.getVrfyExprForSubUpdate()=" + vjc.getVrfyExprForSubUpdate());
		
		System.out.println("vjc.getConstJoinsQryCond()=" + vjc.getConstJoinsQryCond());
		System.out.println("vjc.getConstJoinsVrfyExpr()=" + vjc.getConstJoinsVrfyExpr());

	}
	

	
	/*
	 * getter / setter
	 */
	

	/**
	 * @return the queryCond
	 */
	public String getQueryCond() {
		return queryCond;
	}
	/**
	 * @return the preCol2viewCol
	 */
	public Map<String, List<String>> getPreCol2viewCol() {
		// Also read by calcQueryCondForSubUpdate during construction.
		return preCol2viewCol;
	}
	/**
	 * @return the verifyExpression
	 */
	public String getVerifyExpression() {
		return verifyExpression;
	}
	
	/**
	 * @return the condColumns
	 */
	public List<String> getCondColumns() {
		return condColumns;
	}
	
	
	/**
	 * @return the queryCondForSubUpdate
	 */
	public String getQueryCondForSubUpdate() {
		return queryCondForSubUpdate;
	}

	
	/**
	 * Filled only by calcQueryCondForSubUpdate; keys are condition columns, values the view
	 * columns with view. stripped.
	 */
	public Map<String, List<String>> getCondCol2viewCol() {
		return condCol2viewCol;
	}

	
	
	public String getVrfyExprForSubUpdate() {
		return vrfyExprForSubUpdate;
	}


	/**
	 * @return the constJoinsQryCond
	 */
	public List<String> getConstJoinsQryCond() {
		return constJoinsQryCond;
	}


	/**
	 * @param constJoinsQryCond the constJoinsQryCond to set
	 */
	public void setConstJoinsQryCond(List<String> constJoinsQryCond) {
		// Replaces the list filled during parsing; nothing else is recomputed.
		this.constJoinsQryCond = constJoinsQryCond;
	}


	/**
	 * @return the constJoinsVrfyExpr
	 */
	public List<String> getConstJoinsVrfyExpr() {
		return constJoinsVrfyExpr;
	}


	/**
	 * @param constJoinsVrfyExpr the constJoinsVrfyExpr to set
	 */
	public void setConstJoinsVrfyExpr(List<String> constJoinsVrfyExpr) {
		this.constJoinsVrfyExpr = constJoinsVrfyExpr;
	}
	
	
}
