/*
 * Parses a token stream of the form SELECT columns FROM regions WHERE conditions, with an optional
 * SEMI, then end of input, into a CommonTree syntax tree. It works by recursive descent on one
 * token of lookahead. stmt is the entry point and calls select_part, from_part and where_part in
 * that order; those call lower rules down to atom, opr and func_list, which consume single tokens.
 * Every rule fills a return scope with its first and last tokens and a subtree built through the
 * shared TreeAdaptor, where keywords, operators and aliases are lifted to roots with becomeRoot. A
 * follow set is pushed on the shared state before each sub-rule call and popped after it, and each
 * rule reports and recovers from its own errors, returning an error node instead of throwing.
 */
package com.draledor.adf.grid.view3.parse.antlr;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Extends the runtime Parser, which supplies match, pushFollow, reportError, recover and the input
 * and state fields every rule here uses.
 */
public class ViewJoinConditionParser extends Parser
{
  /**
   * Display names indexed by token type. Positions 0 to 3 are the runtime's reserved entries, so
   * AND sits at index 4, matching the constant AND = 4 below. The order must stay in step with the
   * constants or error messages name the wrong token.
   */
  public static final String[] tokenNames = new String[] { "<invalid>", "<EOR>", 
  "<DOWN>", "<UP>", "AND", "AS", "A_", "B_", "COMMA", "C_", "DOT", "D_", "EQ", 
  "ESC_SEQ", "E_", "FALSE", "FLOAT", "FORMAT", "FROM", "F_", "GT", "G_", "H_", 
  "INT", "I_", "J_", "K_", "LBRACK", "LPAD", "LPAREN", "LT", "L_", "MAIN", "MINUS", 
  "M_", "NEQ", "N_", "OR", "O_", "PATHSEP", "P_", "Q_", "RBRACK", "REGIONNAME", 
  "RPAD", "RPAREN", "R_", "SELECT", "SEMI", "STRING", "S_", "TRUE", "T_", "UDF", 
  "USERDEFFUNC", "U_", "VARNAME", "VIEW", "V_", "WHERE", "WS", "W_", "X_", "Y_", 
  "Z_" };

  /**
   * Token type constants. The rules test literal numbers that equal these, so 48 is SEMI, 8 is
   * COMMA and 56 is VARNAME. EOF is -1, the value stmt passes to match for end of input.
   */
  public static final int EOF = -1;
  public static final int AND = 4;
  public static final int AS = 5;
  public static final int A_ = 6;
  public static final int B_ = 7;
  public static final int COMMA = 8;
  public static final int C_ = 9;
  public static final int DOT = 10;
  public static final int D_ = 11;
  public static final int EQ = 12;
  public static final int ESC_SEQ = 13;
  public static final int E_ = 14;
  public static final int FALSE = 15;
  public static final int FLOAT = 16;
  public static final int FORMAT = 17;
  public static final int FROM = 18;
  public static final int F_ = 19;
  public static final int GT = 20;
  public static final int G_ = 21;
  public static final int H_ = 22;
  public static final int INT = 23;
  public static final int I_ = 24;
  public static final int J_ = 25;
  public static final int K_ = 26;
  public static final int LBRACK = 27;
  public static final int LPAD = 28;
  public static final int LPAREN = 29;
  public static final int LT = 30;
  public static final int L_ = 31;
  public static final int MAIN = 32;
  public static final int MINUS = 33;
  public static final int M_ = 34;
  public static final int NEQ = 35;
  public static final int N_ = 36;
  public static final int OR = 37;
  public static final int O_ = 38;
  public static final int PATHSEP = 39;
  public static final int P_ = 40;
  public static final int Q_ = 41;
  public static final int RBRACK = 42;
  public static final int REGIONNAME = 43;
  public static final int RPAD = 44;
  public static final int RPAREN = 45;
  public static final int R_ = 46;
  public static final int SELECT = 47;
  public static final int SEMI = 48;
  public static final int STRING = 49;
  public static final int S_ = 50;
  public static final int TRUE = 51;
  public static final int T_ = 52;
  public static final int UDF = 53;
  public static final int USERDEFFUNC = 54;
  public static final int U_ = 55;
  public static final int VARNAME = 56;
  public static final int VIEW = 57;
  public static final int V_ = 58;
  public static final int WHERE = 59;
  public static final int WS = 60;
  public static final int W_ = 61;
  public static final int X_ = 62;
  public static final int Y_ = 63;
  public static final int Z_ = 64;

  /**
   * Returns an empty array: this parser has no delegate parsers.
   */
  public Parser[] getDelegates()
  {
    return new Parser[0];
  }

  /**
   * Creates a fresh RecognizerSharedState, so the follow stack, error flags and counts start empty
   * for this parser.
   */
  public ViewJoinConditionParser(TokenStream input) {
    this(input, new RecognizerSharedState());
  }
  /**
   * Lets a caller supply the shared state. The rules read and change state._fsp and
   * state.errorRecovery in it, so a state shared with another recognizer sees those changes.
   */
  public ViewJoinConditionParser(TokenStream input, RecognizerSharedState state) {
    super(input, state);
  }

  /**
   * Builds and links every tree node. Each rule casts adaptor results to CommonTree, so a
   * replacement adaptor must produce CommonTree nodes or the casts throw ClassCastException.
   */
  protected TreeAdaptor adaptor = new CommonTreeAdaptor();

  /**
   * Takes effect for every node built after the call, because each rule reads this field every
   * time it creates or links a node.
   */
  public void setTreeAdaptor(TreeAdaptor adaptor) {
    this.adaptor = adaptor;
  }
  public TreeAdaptor getTreeAdaptor() {
    return this.adaptor;
  }

  /**
   * Supplies the names the runtime uses when it formats error messages.
   */
  public String[] getTokenNames() { return tokenNames; }

  public String getGrammarFileName() { return "D:\\PRJ\\antlr\\ViewJoinCondition.g"; }

  /**
   * Result of stmt. It holds the start and stop tokens inherited from ParserRuleReturnScope plus
   * the tree built for the whole statement.
   */
  public static class stmt_return extends ParserRuleReturnScope
  {
    /**
     * Set by stmt on both the normal path and the error path.
     */
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Entry rule. It parses select_part, from_part, where_part, an optional SEMI and the mandatory
   * EOF. root_0 stays a nil node with several children, so the returned tree is a nil-rooted list:
   * the SELECT, FROM and WHERE subtrees, then the SEMI node if present, then the EOF node. Because
   * EOF is required, tokens left after the statement cause a mismatch instead of being ignored
   * silently.
   */
  public final stmt_return stmt()
    throws RecognitionException
  {
    stmt_return retval = new stmt_return();
    // Captures the first token before anything is consumed, so setTokenBoundaries and errorNode
    // can span the whole rule.
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token SEMI4 = null;
    Token EOF5 = null;
    ParserRuleReturnScope select_part1 = null;
    ParserRuleReturnScope from_part2 = null;
    ParserRuleReturnScope where_part3 = null;

    CommonTree SEMI4_tree = null;
    CommonTree EOF5_tree = null;
    try
    {
      // The nil root collects the three clause trees as siblings, in input order.
      root_0 = (CommonTree)this.adaptor.nil();

      // Pushes the set of tokens allowed after select_part, so recovery inside it knows where it
      // may resume. Every pushFollow needs the matching decrement of state._fsp after the call, or
      // the follow stack keeps growing.
      pushFollow(FOLLOW_select_part_in_stmt341);
      select_part1 = select_part();

      // Pops the follow set pushed above. This happens even when select_part returned an error
      // node, because that rule catches its own exceptions.
      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, select_part1.getTree());

      pushFollow(FOLLOW_from_part_in_stmt343);
      from_part2 = from_part();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, from_part2.getTree());

      pushFollow(FOLLOW_where_part_in_stmt345);
      where_part3 = where_part();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, where_part3.getTree());

      // Decides on one token of lookahead whether the optional SEMI is present. Token 48 is SEMI
      // and selects alternative 1; any other token leaves alt1 at 2, and parsing goes straight to
      // the EOF match.
      int alt1 = 2;
      int LA1_0 = this.input.LA(1);

      if (LA1_0 == 48) {
        alt1 = 1;
      }
      switch (alt1)
      {
      case 1:
        // The SEMI is kept in the tree as a leaf sibling after the WHERE subtree.
        SEMI4 = (Token)match(this.input, 48, FOLLOW_SEMI_in_stmt348);
        SEMI4_tree = (CommonTree)this.adaptor.create(SEMI4);
        this.adaptor.addChild(root_0, SEMI4_tree);

        break;
      }

      // Matches end of input (-1). Any leftover token makes match throw, and the catch below
      // handles it.
      EOF5 = (Token)match(this.input, -1, FOLLOW_EOF_in_stmt352);
      EOF5_tree = (CommonTree)this.adaptor.create(EOF5);
      this.adaptor.addChild(root_0, EOF5_tree);

      // LT(-1) is the last token consumed, so start and stop bracket exactly the tokens this rule
      // used.
      retval.stop = this.input.LT(-1);

      // rulePostProcessing collapses a nil root that has one child into that child. With several
      // children, as here, the nil list is kept.
      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      // Reports the error. recover then skips tokens until it finds one in the follow sets on the
      // stack. The rule returns an error node spanning from start to the last consumed token
      // instead of passing the exception up, so the caller keeps parsing.
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of select_part: a tree rooted at the SELECT token, with the column list as its
   * children.
   */
  public static class select_part_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Matches SELECT and then the column list. When columns returns a nil-rooted list, adding it
   * under SELECT adds its items as direct children, giving (SELECT coldef COMMA coldef) for two
   * columns.
   */
  public final select_part_return select_part()
    throws RecognitionException
  {
    select_part_return retval = new select_part_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token SELECT6 = null;
    ParserRuleReturnScope columns7 = null;

    CommonTree SELECT6_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      // 47 is SELECT. Any other token throws here before any column is parsed.
      SELECT6 = (Token)match(this.input, 47, FOLLOW_SELECT_in_select_part359);
      SELECT6_tree = (CommonTree)this.adaptor.create(SELECT6);
      // becomeRoot on the empty nil list makes SELECT the new root that the columns hang from.
      root_0 = (CommonTree)this.adaptor.becomeRoot(SELECT6_tree, root_0);

      pushFollow(FOLLOW_columns_in_select_part362);
      columns7 = columns();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, columns7.getTree());

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of columns. When more than one column is present this is a flat list, not a single
   * tree.
   */
  public static class columns_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Parses coldef (COMMA coldef)* into a flat nil-rooted list that keeps the COMMA tokens. For
   * three columns the list is coldef COMMA coldef COMMA coldef. With a single column,
   * rulePostProcessing collapses the list to that coldef tree.
   */
  public final columns_return columns()
    throws RecognitionException
  {
    columns_return retval = new columns_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token COMMA9 = null;
    ParserRuleReturnScope coldef8 = null;
    ParserRuleReturnScope coldef10 = null;

    CommonTree COMMA9_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      pushFollow(FOLLOW_coldef_in_columns369);
      coldef8 = coldef();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, coldef8.getTree());

      // Loops while the next token is COMMA (8). Any other token takes the default branch, which
      // finishes and returns the result from inside the loop.
      while (true)
      {
        int alt2 = 2;
        int LA2_0 = this.input.LA(1);

        if (LA2_0 == 8) {
          alt2 = 1;
        }
        switch (alt2)
        {
        case 1:
          COMMA9 = (Token)match(this.input, 8, FOLLOW_COMMA_in_columns372);
          COMMA9_tree = (CommonTree)this.adaptor.create(COMMA9);
          this.adaptor.addChild(root_0, COMMA9_tree);

          pushFollow(FOLLOW_coldef_in_columns374);
          coldef10 = coldef();

          this.state._fsp -= 1;
          this.adaptor.addChild(root_0, coldef10.getTree());

          break;
        default:
          // Reached on the first token that is not a comma; that token is left unconsumed for
          // select_part's caller.
          retval.stop = this.input.LT(-1);

          retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
          this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

          return retval;
        }
      }
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of coldef: a tree rooted at the alias VARNAME.
   */
  public static class coldef_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Parses an atom, an optional AS and a VARNAME alias. The alias is made root last, so the tree
   * is (VARNAME atom) or (VARNAME atom AS), with AS kept as a child after the atom. The alias is
   * mandatory, so a column without one fails at the VARNAME match.
   */
  public final coldef_return coldef()
    throws RecognitionException
  {
    coldef_return retval = new coldef_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token AS12 = null;
    Token VARNAME13 = null;
    ParserRuleReturnScope atom11 = null;

    CommonTree AS12_tree = null;
    CommonTree VARNAME13_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      pushFollow(FOLLOW_atom_in_coldef383);
      atom11 = atom();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, atom11.getTree());

      int alt3 = 2;
      int LA3_0 = this.input.LA(1);

      // 5 is AS; only that token selects the optional branch.
      if (LA3_0 == 5) {
        alt3 = 1;
      }
      switch (alt3)
      {
      case 1:
        AS12 = (Token)match(this.input, 5, FOLLOW_AS_in_coldef386);
        AS12_tree = (CommonTree)this.adaptor.create(AS12);
        this.adaptor.addChild(root_0, AS12_tree);

        break;
      }

      VARNAME13 = (Token)match(this.input, 56, FOLLOW_VARNAME_in_coldef390);
      VARNAME13_tree = (CommonTree)this.adaptor.create(VARNAME13);
      // becomeRoot with a non-empty nil list moves its children, the atom and any AS, under the
      // VARNAME node.
      root_0 = (CommonTree)this.adaptor.becomeRoot(VARNAME13_tree, root_0);

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of from_part: a tree rooted at FROM.
   */
  public static class from_part_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Matches FROM (18) and the region list, giving (FROM regdef ...). Regions hang under FROM the
   * same way columns hang under SELECT.
   */
  public final from_part_return from_part()
    throws RecognitionException
  {
    from_part_return retval = new from_part_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token FROM14 = null;
    ParserRuleReturnScope regions15 = null;

    CommonTree FROM14_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      FROM14 = (Token)match(this.input, 18, FOLLOW_FROM_in_from_part398);
      FROM14_tree = (CommonTree)this.adaptor.create(FROM14);
      root_0 = (CommonTree)this.adaptor.becomeRoot(FROM14_tree, root_0);

      pushFollow(FOLLOW_regions_in_from_part401);
      regions15 = regions();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, regions15.getTree());

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of regions. When several regions appear this is a nil-rooted list.
   */
  public static class regions_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Parses regdef (COMMA regdef)* the same way columns handles columns, keeping the commas as
   * siblings. A single region collapses to its regdef tree.
   */
  public final regions_return regions()
    throws RecognitionException
  {
    regions_return retval = new regions_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token COMMA17 = null;
    ParserRuleReturnScope regdef16 = null;
    ParserRuleReturnScope regdef18 = null;

    CommonTree COMMA17_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      pushFollow(FOLLOW_regdef_in_regions408);
      regdef16 = regdef();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, regdef16.getTree());

      while (true)
      {
        int alt4 = 2;
        int LA4_0 = this.input.LA(1);

        // 8 is COMMA. The loop ends on the first other token, which is left for the caller.
        if (LA4_0 == 8) {
          alt4 = 1;
        }
        switch (alt4)
        {
        case 1:
          COMMA17 = (Token)match(this.input, 8, FOLLOW_COMMA_in_regions411);
          COMMA17_tree = (CommonTree)this.adaptor.create(COMMA17);
          this.adaptor.addChild(root_0, COMMA17_tree);

          pushFollow(FOLLOW_regdef_in_regions413);
          regdef18 = regdef();

          this.state._fsp -= 1;
          this.adaptor.addChild(root_0, regdef18.getTree());

          break;
        default:
          retval.stop = this.input.LT(-1);

          retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
          this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

          return retval;
        }
      }
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of regdef: a tree rooted at the alias VARNAME.
   */
  public static class regdef_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Parses REGIONNAME, an optional AS and a mandatory VARNAME alias into (VARNAME REGIONNAME) or
   * (VARNAME REGIONNAME AS). 43 is REGIONNAME, 5 is AS and 56 is VARNAME.
   */
  public final regdef_return regdef()
    throws RecognitionException
  {
    regdef_return retval = new regdef_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token REGIONNAME19 = null;
    Token AS20 = null;
    Token VARNAME21 = null;

    CommonTree REGIONNAME19_tree = null;
    CommonTree AS20_tree = null;
    CommonTree VARNAME21_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      REGIONNAME19 = (Token)match(this.input, 43, FOLLOW_REGIONNAME_in_regdef422);
      REGIONNAME19_tree = (CommonTree)this.adaptor.create(REGIONNAME19);
      this.adaptor.addChild(root_0, REGIONNAME19_tree);

      int alt5 = 2;
      int LA5_0 = this.input.LA(1);

      if (LA5_0 == 5) {
        alt5 = 1;
      }
      switch (alt5)
      {
      case 1:
        AS20 = (Token)match(this.input, 5, FOLLOW_AS_in_regdef425);
        AS20_tree = (CommonTree)this.adaptor.create(AS20);
        this.adaptor.addChild(root_0, AS20_tree);

        break;
      }

      VARNAME21 = (Token)match(this.input, 56, FOLLOW_VARNAME_in_regdef429);
      VARNAME21_tree = (CommonTree)this.adaptor.create(VARNAME21);
      // The alias becomes root last, so the region name and any AS become its children.
      root_0 = (CommonTree)this.adaptor.becomeRoot(VARNAME21_tree, root_0);

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of where_part: a tree rooted at WHERE.
   */
  public static class where_part_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Matches WHERE (59) and the condition expression, producing (WHERE condition).
   */
  public final where_part_return where_part()
    throws RecognitionException
  {
    where_part_return retval = new where_part_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token WHERE22 = null;
    ParserRuleReturnScope conds23 = null;

    CommonTree WHERE22_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      WHERE22 = (Token)match(this.input, 59, FOLLOW_WHERE_in_where_part437);
      WHERE22_tree = (CommonTree)this.adaptor.create(WHERE22);
      root_0 = (CommonTree)this.adaptor.becomeRoot(WHERE22_tree, root_0);

      pushFollow(FOLLOW_conds_in_where_part440);
      conds23 = conds();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, conds23.getTree());

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of conds: whatever tree or_cond built.
   */
  public static class conds_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Calls only or_cond. Both where_part and the parenthesised branch of term enter conditions
   * through this rule. The nil root gets a single child and collapses, so the result is the
   * or_cond tree unchanged.
   */
  public final conds_return conds()
    throws RecognitionException
  {
    conds_return retval = new conds_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    ParserRuleReturnScope or_cond24 = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      pushFollow(FOLLOW_or_cond_in_conds447);
      or_cond24 = or_cond();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, or_cond24.getTree());

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of or_cond.
   */
  public static class or_cond_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Parses and_cond (OR and_cond)* into a tree that leans left. Each OR becomes root over
   * everything built so far, so a OR b OR c becomes (OR (OR a b) c). AND binds tighter than OR
   * because each operand here is a whole and_cond.
   */
  public final or_cond_return or_cond()
    throws RecognitionException
  {
    or_cond_return retval = new or_cond_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token OR26 = null;
    ParserRuleReturnScope and_cond25 = null;
    ParserRuleReturnScope and_cond27 = null;

    CommonTree OR26_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      pushFollow(FOLLOW_and_cond_in_or_cond454);
      and_cond25 = and_cond();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, and_cond25.getTree());

      while (true)
      {
        int alt6 = 2;
        int LA6_0 = this.input.LA(1);

        if (LA6_0 == 37) {
          alt6 = 1;
        }
        switch (alt6)
        {
        case 1:
          // 37 is OR. becomeRoot on the current root makes the earlier result the first child of
          // the new OR node; the next and_cond is then added as the second child.
          OR26 = (Token)match(this.input, 37, FOLLOW_OR_in_or_cond457);
          OR26_tree = (CommonTree)this.adaptor.create(OR26);
          root_0 = (CommonTree)this.adaptor.becomeRoot(OR26_tree, root_0);

          pushFollow(FOLLOW_and_cond_in_or_cond460);
          and_cond27 = and_cond();

          this.state._fsp -= 1;
          this.adaptor.addChild(root_0, and_cond27.getTree());

          break;
        default:
          retval.stop = this.input.LT(-1);

          retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
          this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

          return retval;
        }
      }
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of and_cond.
   */
  public static class and_cond_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Parses term (AND term)* and builds it the same left-leaning way as or_cond, so a AND b AND c
   * becomes (AND (AND a b) c).
   */
  public final and_cond_return and_cond()
    throws RecognitionException
  {
    and_cond_return retval = new and_cond_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token AND29 = null;
    ParserRuleReturnScope term28 = null;
    ParserRuleReturnScope term30 = null;

    CommonTree AND29_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      pushFollow(FOLLOW_term_in_and_cond469);
      term28 = term();

      this.state._fsp -= 1;
      this.adaptor.addChild(root_0, term28.getTree());

      while (true)
      {
        int alt7 = 2;
        int LA7_0 = this.input.LA(1);

        // 4 is AND. Any other token ends the loop and is left for the caller.
        if (LA7_0 == 4) {
          alt7 = 1;
        }
        switch (alt7)
        {
        case 1:
          AND29 = (Token)match(this.input, 4, FOLLOW_AND_in_and_cond472);
          AND29_tree = (CommonTree)this.adaptor.create(AND29);
          // Lifts AND over the terms gathered so far; without this step the terms would stay as
          // flat siblings and the grouping would be lost.
          root_0 = (CommonTree)this.adaptor.becomeRoot(AND29_tree, root_0);

          pushFollow(FOLLOW_term_in_and_cond475);
          term30 = term();

          this.state._fsp -= 1;
          this.adaptor.addChild(root_0, term30.getTree());

          break;
        default:
          retval.stop = this.input.LT(-1);

          retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
          this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

          return retval;
        }
      }
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of term.
   */
  public static class term_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Parses either a comparison or a parenthesised condition. A comparison is an atom with an
   * optional opr and second atom; the operator becomes root, so VARNAME EQ INT gives (EQ VARNAME
   * INT), and a lone atom is returned as is. The parenthesised form keeps LPAREN, the inner conds
   * tree and RPAREN as three flat siblings, not one subtree.
   */
  public final term_return term()
    throws RecognitionException
  {
    term_return retval = new term_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token LPAREN34 = null;
    Token RPAREN36 = null;
    ParserRuleReturnScope atom31 = null;
    ParserRuleReturnScope opr32 = null;
    ParserRuleReturnScope atom33 = null;
    ParserRuleReturnScope conds35 = null;

    CommonTree LPAREN34_tree = null;
    CommonTree RPAREN36_tree = null;
    try
    {
      int alt9 = 2;
      int LA9_0 = this.input.LA(1);

      // The first alternative covers every token that can start an atom: FALSE, FLOAT and FORMAT
      // (15 to 17), INT, LPAD, MAIN, RPAD, STRING, TRUE, USERDEFFUNC, and VARNAME and VIEW (56 to
      // 57). LPAREN (29) picks the second alternative.
      if (((LA9_0 >= 15) && (LA9_0 <= 17)) || (LA9_0 == 23) || (LA9_0 == 28) || (LA9_0 == 32) || (LA9_0 == 44) || (LA9_0 == 49) || (LA9_0 == 51) || (LA9_0 == 54) || ((LA9_0 >= 56) && (LA9_0 <= 57)))
        alt9 = 1;
      else if (LA9_0 == 29) {
        alt9 = 2;
      } else {
        // Any other token cannot start a term. The exception is caught below and becomes an error
        // node.
        NoViableAltException nvae = new NoViableAltException("", 9, 0, this.input);

        throw nvae;
      }
      switch (alt9)
      {
      case 1:
        root_0 = (CommonTree)this.adaptor.nil();

        pushFollow(FOLLOW_atom_in_term484);
        atom31 = atom();

        this.state._fsp -= 1;
        this.adaptor.addChild(root_0, atom31.getTree());

        int alt8 = 2;
        int LA8_0 = this.input.LA(1);

        // 12, 20, 30 and 35 are EQ, GT, LT and NEQ. Without one of them the term is the atom
        // alone.
        if ((LA8_0 == 12) || (LA8_0 == 20) || (LA8_0 == 30) || (LA8_0 == 35)) {
          alt8 = 1;
        }
        switch (alt8)
        {
        case 1:
          pushFollow(FOLLOW_opr_in_term487);
          opr32 = opr();

          this.state._fsp -= 1;
          // opr returns a one-node tree, which becomes the parent of the first atom. The second
          // atom is then added as its right child.
          root_0 = (CommonTree)this.adaptor.becomeRoot(opr32.getTree(), root_0);

          pushFollow(FOLLOW_atom_in_term490);
          atom33 = atom();

          this.state._fsp -= 1;
          this.adaptor.addChild(root_0, atom33.getTree());

          break;
        }

        break;
      case 2:
        root_0 = (CommonTree)this.adaptor.nil();

        // Matches LPAREN and recurses into conds, so parentheses can nest as deeply as the call
        // stack allows.
        LPAREN34 = (Token)match(this.input, 29, FOLLOW_LPAREN_in_term496);
        LPAREN34_tree = (CommonTree)this.adaptor.create(LPAREN34);
        this.adaptor.addChild(root_0, LPAREN34_tree);

        pushFollow(FOLLOW_conds_in_term498);
        conds35 = conds();

        this.state._fsp -= 1;
        this.adaptor.addChild(root_0, conds35.getTree());

        RPAREN36 = (Token)match(this.input, 45, FOLLOW_RPAREN_in_term500);
        RPAREN36_tree = (CommonTree)this.adaptor.create(RPAREN36);
        this.adaptor.addChild(root_0, RPAREN36_tree);

        break;
      }

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of atom.
   */
  public static class atom_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Chooses an alternative from the next token alone. FORMAT, LPAD, RPAD or USERDEFFUNC start a
   * function call; VARNAME is a plain name; VIEW and MAIN start a dotted reference; INT, FLOAT,
   * STRING, TRUE and FALSE are literals. Single tokens become leaf nodes, and sub-rules supply
   * their own trees.
   */
  public final atom_return atom()
    throws RecognitionException
  {
    atom_return retval = new atom_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token VARNAME38 = null;
    Token INT41 = null;
    Token FLOAT42 = null;
    Token STRING43 = null;
    Token TRUE44 = null;
    Token FALSE45 = null;
    ParserRuleReturnScope func_call37 = null;
    ParserRuleReturnScope vdotc39 = null;
    ParserRuleReturnScope mdotc40 = null;

    CommonTree VARNAME38_tree = null;
    CommonTree INT41_tree = null;
    CommonTree FLOAT42_tree = null;
    CommonTree STRING43_tree = null;
    CommonTree TRUE44_tree = null;
    CommonTree FALSE45_tree = null;
    try
    {
      int alt10 = 9;
      switch (this.input.LA(1))
      {
      case 17:
      case 28:
      case 44:
      case 54:
        alt10 = 1;
        break;
      case 56:
        alt10 = 2;
        break;
      case 57:
        alt10 = 3;
        break;
      case 32:
        alt10 = 4;
        break;
      case 23:
        alt10 = 5;
        break;
      case 16:
        alt10 = 6;
        break;
      case 49:
        alt10 = 7;
        break;
      case 51:
        alt10 = 8;
        break;
      case 15:
        alt10 = 9;
        break;
      // A token that cannot start an atom, such as LPAREN, raises NoViableAltException, which the
      // catch turns into an error node.
      default:
        NoViableAltException nvae = new NoViableAltException("", 10, 0, this.input);

        throw nvae;
      }
      switch (alt10)
      {
      case 1:
        root_0 = (CommonTree)this.adaptor.nil();

        pushFollow(FOLLOW_func_call_in_atom507);
        func_call37 = func_call();

        this.state._fsp -= 1;
        this.adaptor.addChild(root_0, func_call37.getTree());

        break;
      case 2:
        root_0 = (CommonTree)this.adaptor.nil();

        VARNAME38 = (Token)match(this.input, 56, FOLLOW_VARNAME_in_atom511);
        VARNAME38_tree = (CommonTree)this.adaptor.create(VARNAME38);
        this.adaptor.addChild(root_0, VARNAME38_tree);

        break;
      case 3:
        root_0 = (CommonTree)this.adaptor.nil();

        pushFollow(FOLLOW_vdotc_in_atom515);
        vdotc39 = vdotc();

        this.state._fsp -= 1;
        this.adaptor.addChild(root_0, vdotc39.getTree());

        break;
      case 4:
        root_0 = (CommonTree)this.adaptor.nil();

        pushFollow(FOLLOW_mdotc_in_atom519);
        mdotc40 = mdotc();

        this.state._fsp -= 1;
        this.adaptor.addChild(root_0, mdotc40.getTree());

        break;
      case 5:
        root_0 = (CommonTree)this.adaptor.nil();

        INT41 = (Token)match(this.input, 23, FOLLOW_INT_in_atom523);
        INT41_tree = (CommonTree)this.adaptor.create(INT41);
        this.adaptor.addChild(root_0, INT41_tree);

        break;
      case 6:
        root_0 = (CommonTree)this.adaptor.nil();

        FLOAT42 = (Token)match(this.input, 16, FOLLOW_FLOAT_in_atom527);
        FLOAT42_tree = (CommonTree)this.adaptor.create(FLOAT42);
        this.adaptor.addChild(root_0, FLOAT42_tree);

        break;
      case 7:
        root_0 = (CommonTree)this.adaptor.nil();

        STRING43 = (Token)match(this.input, 49, FOLLOW_STRING_in_atom531);
        STRING43_tree = (CommonTree)this.adaptor.create(STRING43);
        this.adaptor.addChild(root_0, STRING43_tree);

        break;
      case 8:
        root_0 = (CommonTree)this.adaptor.nil();

        TRUE44 = (Token)match(this.input, 51, FOLLOW_TRUE_in_atom535);
        TRUE44_tree = (CommonTree)this.adaptor.create(TRUE44);
        this.adaptor.addChild(root_0, TRUE44_tree);

        break;
      case 9:
        root_0 = (CommonTree)this.adaptor.nil();

        FALSE45 = (Token)match(this.input, 15, FOLLOW_FALSE_in_atom539);
        FALSE45_tree = (CommonTree)this.adaptor.create(FALSE45);
        this.adaptor.addChild(root_0, FALSE45_tree);

        break;
      }

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of vdotc.
   */
  public static class vdotc_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Matches VIEW DOT VARNAME with DOT as root, giving (DOT VIEW VARNAME). VIEW is added first, so
   * becomeRoot makes it the left child, and the name is appended after it.
   */
  public final vdotc_return vdotc()
    throws RecognitionException
  {
    vdotc_return retval = new vdotc_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token VIEW46 = null;
    Token DOT47 = null;
    Token VARNAME48 = null;

    CommonTree VIEW46_tree = null;
    CommonTree DOT47_tree = null;
    CommonTree VARNAME48_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      VIEW46 = (Token)match(this.input, 57, FOLLOW_VIEW_in_vdotc547);
      VIEW46_tree = (CommonTree)this.adaptor.create(VIEW46);
      this.adaptor.addChild(root_0, VIEW46_tree);

      DOT47 = (Token)match(this.input, 10, FOLLOW_DOT_in_vdotc549);
      DOT47_tree = (CommonTree)this.adaptor.create(DOT47);
      root_0 = (CommonTree)this.adaptor.becomeRoot(DOT47_tree, root_0);

      VARNAME48 = (Token)match(this.input, 56, FOLLOW_VARNAME_in_vdotc552);
      VARNAME48_tree = (CommonTree)this.adaptor.create(VARNAME48);
      this.adaptor.addChild(root_0, VARNAME48_tree);

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of mdotc.
   */
  public static class mdotc_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Builds the same shape as vdotc but starting from MAIN (32): (DOT MAIN VARNAME). 10 is DOT.
   */
  public final mdotc_return mdotc()
    throws RecognitionException
  {
    mdotc_return retval = new mdotc_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token MAIN49 = null;
    Token DOT50 = null;
    Token VARNAME51 = null;

    CommonTree MAIN49_tree = null;
    CommonTree DOT50_tree = null;
    CommonTree VARNAME51_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      MAIN49 = (Token)match(this.input, 32, FOLLOW_MAIN_in_mdotc559);
      MAIN49_tree = (CommonTree)this.adaptor.create(MAIN49);
      this.adaptor.addChild(root_0, MAIN49_tree);

      DOT50 = (Token)match(this.input, 10, FOLLOW_DOT_in_mdotc561);
      DOT50_tree = (CommonTree)this.adaptor.create(DOT50);
      root_0 = (CommonTree)this.adaptor.becomeRoot(DOT50_tree, root_0);

      VARNAME51 = (Token)match(this.input, 56, FOLLOW_VARNAME_in_mdotc564);
      VARNAME51_tree = (CommonTree)this.adaptor.create(VARNAME51);
      this.adaptor.addChild(root_0, VARNAME51_tree);

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of adotc.
   */
  public static class adotc_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Matches VARNAME DOT VARNAME into (DOT VARNAME VARNAME), the same layout as vdotc and mdotc.
   */
  public final adotc_return adotc()
    throws RecognitionException
  {
    adotc_return retval = new adotc_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token VARNAME52 = null;
    Token DOT53 = null;
    Token VARNAME54 = null;

    CommonTree VARNAME52_tree = null;
    CommonTree DOT53_tree = null;
    CommonTree VARNAME54_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      VARNAME52 = (Token)match(this.input, 56, FOLLOW_VARNAME_in_adotc570);
      VARNAME52_tree = (CommonTree)this.adaptor.create(VARNAME52);
      this.adaptor.addChild(root_0, VARNAME52_tree);

      DOT53 = (Token)match(this.input, 10, FOLLOW_DOT_in_adotc572);
      DOT53_tree = (CommonTree)this.adaptor.create(DOT53);
      root_0 = (CommonTree)this.adaptor.becomeRoot(DOT53_tree, root_0);

      VARNAME54 = (Token)match(this.input, 56, FOLLOW_VARNAME_in_adotc575);
      VARNAME54_tree = (CommonTree)this.adaptor.create(VARNAME54);
      this.adaptor.addChild(root_0, VARNAME54_tree);

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of opr: a single operator node.
   */
  public static class opr_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Accepts any one of EQ, GT, LT or NEQ as a set match. It consumes the token and wraps it in a
   * node, which term then lifts to root.
   */
  public final opr_return opr()
    throws RecognitionException
  {
    opr_return retval = new opr_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token opToken = null;

    CommonTree opToken_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      // Reads the token before consume() so the node can still be created from it afterwards.
      opToken = this.input.LT(1);
      if ((this.input.LA(1) == 12) || (this.input.LA(1) == 20) || (this.input.LA(1) == 30) || (this.input.LA(1) == 35)) {
        this.input.consume();
        this.adaptor.addChild(root_0, (CommonTree)this.adaptor.create(opToken));
        // Clears recovery mode after a successful match, so later errors are reported again; while
        // recovery mode is on, reportError stays silent.
        this.state.errorRecovery = false;
      }
      else
      {
        // A token outside the set throws MismatchedSetException, which the catch below handles.
        MismatchedSetException mse = new MismatchedSetException(null, this.input);

        throw mse;
      }

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of func_call.
   */
  public static class func_call_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Parses a function-name token, LPAREN, zero or more comma-separated atoms, and RPAREN. The name
   * becomes root and every other token stays as a child. So FORMAT LPAREN VARNAME COMMA INT RPAREN
   * gives (FORMAT LPAREN VARNAME COMMA INT RPAREN), and an empty call gives (FORMAT LPAREN
   * RPAREN). Arguments are atoms, so nested calls are allowed but comparisons are not.
   */
  public final func_call_return func_call()
    throws RecognitionException
  {
    func_call_return retval = new func_call_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token LPAREN57 = null;
    Token COMMA59 = null;
    Token RPAREN61 = null;
    ParserRuleReturnScope func_list56 = null;
    ParserRuleReturnScope atom58 = null;
    ParserRuleReturnScope atom60 = null;

    CommonTree LPAREN57_tree = null;
    CommonTree COMMA59_tree = null;
    CommonTree RPAREN61_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      pushFollow(FOLLOW_func_list_in_func_call601);
      func_list56 = func_list();

      this.state._fsp -= 1;
      // func_list's one-child nil tree has already collapsed to the name node, so that node
      // becomes root over the rest of the call.
      root_0 = (CommonTree)this.adaptor.becomeRoot(func_list56.getTree(), root_0);

      LPAREN57 = (Token)match(this.input, 29, FOLLOW_LPAREN_in_func_call604);
      LPAREN57_tree = (CommonTree)this.adaptor.create(LPAREN57);
      this.adaptor.addChild(root_0, LPAREN57_tree);

      int alt12 = 2;
      int LA12_0 = this.input.LA(1);

      // Uses the same start-of-atom test as term. For any token outside it, such as RPAREN, the
      // argument list is empty.
      if (((LA12_0 >= 15) && (LA12_0 <= 17)) || (LA12_0 == 23) || (LA12_0 == 28) || (LA12_0 == 32) || (LA12_0 == 44) || (LA12_0 == 49) || (LA12_0 == 51) || (LA12_0 == 54) || ((LA12_0 >= 56) && (LA12_0 <= 57))) {
        alt12 = 1;
      }
      // The label lets the default branch of the inner switch leave both the loop and this switch
      // in one step.
      argList: switch (alt12)
      {
      case 1:
        pushFollow(FOLLOW_atom_in_func_call607);
        atom58 = atom();

        this.state._fsp -= 1;
        this.adaptor.addChild(root_0, atom58.getTree());

        while (true)
        {
          int alt11 = 2;
          int LA11_0 = this.input.LA(1);

          if (LA11_0 == 8) {
            alt11 = 1;
          }
          switch (alt11)
          {
          case 1:
            COMMA59 = (Token)match(this.input, 8, FOLLOW_COMMA_in_func_call610);
            COMMA59_tree = (CommonTree)this.adaptor.create(COMMA59);
            this.adaptor.addChild(root_0, COMMA59_tree);

            pushFollow(FOLLOW_atom_in_func_call612);
            atom60 = atom();

            this.state._fsp -= 1;
            this.adaptor.addChild(root_0, atom60.getTree());

            break;
          default:
            // Leaves the argument list on the first token after an argument that is not COMMA.
            break argList;
          }
        }

      }

      // 45 is RPAREN. It is reached directly for an empty list, or after the last argument.
      RPAREN61 = (Token)match(this.input, 45, FOLLOW_RPAREN_in_func_call618);
      RPAREN61_tree = (CommonTree)this.adaptor.create(RPAREN61);
      this.adaptor.addChild(root_0, RPAREN61_tree);

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Result of func_list: one function-name node.
   */
  public static class func_list_return extends ParserRuleReturnScope
  {
    CommonTree tree;

    public CommonTree getTree()
    {
      return this.tree;
    }
  }

  /**
   * Consumes one of FORMAT, LPAD, RPAD or USERDEFFUNC (17, 28, 44, 54) as a leaf; anything else
   * throws MismatchedSetException. The range test 17 to 17 admits only FORMAT.
   */
  public final func_list_return func_list()
    throws RecognitionException
  {
    func_list_return retval = new func_list_return();
    retval.start = this.input.LT(1);

    CommonTree root_0 = null;

    Token funcListToken = null;

    CommonTree funcListToken_tree = null;
    try
    {
      root_0 = (CommonTree)this.adaptor.nil();

      funcListToken = this.input.LT(1);
      if (((this.input.LA(1) >= 17) && (this.input.LA(1) <= 17)) || (this.input.LA(1) == 28) || (this.input.LA(1) == 44) || (this.input.LA(1) == 54)) {
        // The token is consumed before its node is added, in the same order as opr.
        this.input.consume();
        this.adaptor.addChild(root_0, (CommonTree)this.adaptor.create(funcListToken));
        this.state.errorRecovery = false;
      }
      else
      {
        MismatchedSetException mse = new MismatchedSetException(null, this.input);

        throw mse;
      }

      retval.stop = this.input.LT(-1);

      retval.tree = ((CommonTree)this.adaptor.rulePostProcessing(root_0));
      this.adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
      retval.tree = ((CommonTree)this.adaptor.errorNode(this.input, retval.start, this.input.LT(-1), re));
    }

    return retval;
  }

  /**
   * Follow sets, one for each sub-rule call or token match, each a bit set indexed by token type.
   * pushFollow stacks them so recover can skip input up to a token that may legally come next.
   * Each set must match what the rules accept after that point, so changing a rule's sequence
   * needs the matching set changed too.
   */
  public static final BitSet FOLLOW_select_part_in_stmt341 = new BitSet(new long[] { 262144L });
  public static final BitSet FOLLOW_from_part_in_stmt343 = new BitSet(new long[] { 576460752303423488L });
  public static final BitSet FOLLOW_where_part_in_stmt345 = new BitSet(new long[] { 281474976710656L });
  public static final BitSet FOLLOW_SEMI_in_stmt348 = new BitSet(new long[] { 0L });
  public static final BitSet FOLLOW_EOF_in_stmt352 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_SELECT_in_select_part359 = new BitSet(new long[] { 237019527148437504L });
  public static final BitSet FOLLOW_columns_in_select_part362 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_coldef_in_columns369 = new BitSet(new long[] { 258L });
  public static final BitSet FOLLOW_COMMA_in_columns372 = new BitSet(new long[] { 237019527148437504L });
  public static final BitSet FOLLOW_coldef_in_columns374 = new BitSet(new long[] { 258L });
  public static final BitSet FOLLOW_atom_in_coldef383 = new BitSet(new long[] { 72057594037927968L });
  public static final BitSet FOLLOW_AS_in_coldef386 = new BitSet(new long[] { 72057594037927936L });
  public static final BitSet FOLLOW_VARNAME_in_coldef390 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_FROM_in_from_part398 = new BitSet(new long[] { 8796093022208L });
  public static final BitSet FOLLOW_regions_in_from_part401 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_regdef_in_regions408 = new BitSet(new long[] { 258L });
  public static final BitSet FOLLOW_COMMA_in_regions411 = new BitSet(new long[] { 8796093022208L });
  public static final BitSet FOLLOW_regdef_in_regions413 = new BitSet(new long[] { 258L });
  public static final BitSet FOLLOW_REGIONNAME_in_regdef422 = new BitSet(new long[] { 72057594037927968L });
  public static final BitSet FOLLOW_AS_in_regdef425 = new BitSet(new long[] { 72057594037927936L });
  public static final BitSet FOLLOW_VARNAME_in_regdef429 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_WHERE_in_where_part437 = new BitSet(new long[] { 237019527685308416L });
  public static final BitSet FOLLOW_conds_in_where_part440 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_or_cond_in_conds447 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_and_cond_in_or_cond454 = new BitSet(new long[] { 137438953474L });
  public static final BitSet FOLLOW_OR_in_or_cond457 = new BitSet(new long[] { 237019527685308416L });
  public static final BitSet FOLLOW_and_cond_in_or_cond460 = new BitSet(new long[] { 137438953474L });
  public static final BitSet FOLLOW_term_in_and_cond469 = new BitSet(new long[] { 18L });
  public static final BitSet FOLLOW_AND_in_and_cond472 = new BitSet(new long[] { 237019527685308416L });
  public static final BitSet FOLLOW_term_in_and_cond475 = new BitSet(new long[] { 18L });
  public static final BitSet FOLLOW_atom_in_term484 = new BitSet(new long[] { 35434532866L });
  public static final BitSet FOLLOW_opr_in_term487 = new BitSet(new long[] { 237019527148437504L });
  public static final BitSet FOLLOW_atom_in_term490 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_LPAREN_in_term496 = new BitSet(new long[] { 237019527685308416L });
  public static final BitSet FOLLOW_conds_in_term498 = new BitSet(new long[] { 35184372088832L });
  public static final BitSet FOLLOW_RPAREN_in_term500 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_func_call_in_atom507 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_VARNAME_in_atom511 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_vdotc_in_atom515 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_mdotc_in_atom519 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_INT_in_atom523 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_FLOAT_in_atom527 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_STRING_in_atom531 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_TRUE_in_atom535 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_FALSE_in_atom539 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_VIEW_in_vdotc547 = new BitSet(new long[] { 1024L });
  public static final BitSet FOLLOW_DOT_in_vdotc549 = new BitSet(new long[] { 72057594037927936L });
  public static final BitSet FOLLOW_VARNAME_in_vdotc552 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_MAIN_in_mdotc559 = new BitSet(new long[] { 1024L });
  public static final BitSet FOLLOW_DOT_in_mdotc561 = new BitSet(new long[] { 72057594037927936L });
  public static final BitSet FOLLOW_VARNAME_in_mdotc564 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_VARNAME_in_adotc570 = new BitSet(new long[] { 1024L });
  public static final BitSet FOLLOW_DOT_in_adotc572 = new BitSet(new long[] { 72057594037927936L });
  public static final BitSet FOLLOW_VARNAME_in_adotc575 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_func_list_in_func_call601 = new BitSet(new long[] { 536870912L });
  public static final BitSet FOLLOW_LPAREN_in_func_call604 = new BitSet(new long[] { 237054711520526336L });
  public static final BitSet FOLLOW_atom_in_func_call607 = new BitSet(new long[] { 35184372089088L });
  public static final BitSet FOLLOW_COMMA_in_func_call610 = new BitSet(new long[] { 237019527148437504L });
  public static final BitSet FOLLOW_atom_in_func_call612 = new BitSet(new long[] { 35184372089088L });
  public static final BitSet FOLLOW_RPAREN_in_func_call618 = new BitSet(new long[] { 2L });
}
