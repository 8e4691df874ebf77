/*
 * Join conditions of view columns (ViewColumnMapping.joinCondition), e.g.
 *   mdmMaterialNumber=view.materialNumber aND zSourceSystemCode=view.sourceSystem
 * ViewJoinCondition parses them from rule conds; the full statement form
 * (select ... from ... where ...) is rule stmt.
 *
 * Keywords are taken in any case (fragments A_ .. Z_). Every lexer rule, fragments
 * included, gets a token type, in the order of their names; ViewJoinCondition
 * relies on EQ=12, AND=4, OR=37, DOT=10, LPAREN=29 and RPAREN=45.
 *
 * ViewJoinConditionLexer.java is generated from this file with the ANTLR 3.5.2 tool
 * (org.antlr.Tool ViewJoinCondition.g); ViewJoinConditionParser.java beside it is the
 * parser of the same rules.
 */
grammar ViewJoinCondition;

options {
	output = AST;
	ASTLabelType = CommonTree;
}

@header {
package com.draledor.adf.grid.view3.parse.antlr;
}

@lexer::header {
package com.draledor.adf.grid.view3.parse.antlr;
}

stmt
	:	select_part from_part where_part SEMI? EOF
	;

select_part
	:	SELECT^ columns
	;

columns
	:	coldef (COMMA coldef)*
	;

coldef
	:	atom AS? VARNAME^
	;

from_part
	:	FROM^ regions
	;

regions
	:	regdef (COMMA regdef)*
	;

regdef
	:	REGIONNAME AS? VARNAME^
	;

where_part
	:	WHERE^ conds
	;

conds
	:	or_cond
	;

or_cond
	:	and_cond (OR^ and_cond)*
	;

and_cond
	:	term (AND^ term)*
	;

term
	:	atom (opr^ atom)?
	|	LPAREN conds RPAREN
	;

atom
	:	func_call
	|	VARNAME
	|	vdotc
	|	mdotc
	|	INT
	|	FLOAT
	|	STRING
	|	TRUE
	|	FALSE
	;

vdotc
	:	VIEW DOT^ VARNAME
	;

mdotc
	:	MAIN DOT^ VARNAME
	;

adotc
	:	VARNAME DOT^ VARNAME
	;

opr
	:	EQ | GT | LT | NEQ
	;

func_call
	:	func_list^ LPAREN (atom (COMMA atom)*)? RPAREN
	;

func_list
	:	FORMAT | LPAD | RPAD | USERDEFFUNC
	;

// keywords, before VARNAME so that they win over a name of the same text

SELECT	:	S_ E_ L_ E_ C_ T_ ;
FROM	:	F_ R_ O_ M_ ;
WHERE	:	W_ H_ E_ R_ E_ ;
AS	:	A_ S_ ;
AND	:	A_ N_ D_ ;
OR	:	O_ R_ ;
TRUE	:	T_ R_ U_ E_ ;
FALSE	:	F_ A_ L_ S_ E_ ;
VIEW	:	V_ I_ E_ W_ ;
MAIN	:	M_ A_ I_ N_ ;
FORMAT	:	F_ O_ R_ M_ A_ T_ ;
LPAD	:	L_ P_ A_ D_ ;
RPAD	:	R_ P_ A_ D_ ;

// a user defined function: udf_<name>
USERDEFFUNC
	:	UDF '_' ('a'..'z' | 'A'..'Z' | '0'..'9' | '_')+
	;

fragment
UDF	:	U_ D_ F_ ;

VARNAME
	:	('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_')*
	;

// a region path: /a/b
REGIONNAME
	:	(PATHSEP ('a'..'z' | 'A'..'Z' | '0'..'9' | '_' | '-')+)+
	;

fragment
PATHSEP	:	'/' ;

INT	:	MINUS? ('0'..'9')+ ;

FLOAT	:	MINUS? ('0'..'9')+ '.' ('0'..'9')+ ;

fragment
MINUS	:	'-' ;

STRING
	:	'"' (ESC_SEQ | ~('\\' | '"'))* '"'
	;

fragment
ESC_SEQ
	:	'\\' ('b' | 't' | 'n' | 'f' | 'r' | '"' | '\'' | '\\')
	;

EQ	:	'=' ;
NEQ	:	'!=' | '<>' ;
GT	:	'>' ;
LT	:	'<' ;
LPAREN	:	'(' ;
RPAREN	:	')' ;
LBRACK	:	'[' ;
RBRACK	:	']' ;
COMMA	:	',' ;
DOT	:	'.' ;
SEMI	:	';' ;

WS	:	(' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

fragment A_ : 'a' | 'A' ;
fragment B_ : 'b' | 'B' ;
fragment C_ : 'c' | 'C' ;
fragment D_ : 'd' | 'D' ;
fragment E_ : 'e' | 'E' ;
fragment F_ : 'f' | 'F' ;
fragment G_ : 'g' | 'G' ;
fragment H_ : 'h' | 'H' ;
fragment I_ : 'i' | 'I' ;
fragment J_ : 'j' | 'J' ;
fragment K_ : 'k' | 'K' ;
fragment L_ : 'l' | 'L' ;
fragment M_ : 'm' | 'M' ;
fragment N_ : 'n' | 'N' ;
fragment O_ : 'o' | 'O' ;
fragment P_ : 'p' | 'P' ;
fragment Q_ : 'q' | 'Q' ;
fragment R_ : 'r' | 'R' ;
fragment S_ : 's' | 'S' ;
fragment T_ : 't' | 'T' ;
fragment U_ : 'u' | 'U' ;
fragment V_ : 'v' | 'V' ;
fragment W_ : 'w' | 'W' ;
fragment X_ : 'x' | 'X' ;
fragment Y_ : 'y' | 'Y' ;
fragment Z_ : 'z' | 'Z' ;
