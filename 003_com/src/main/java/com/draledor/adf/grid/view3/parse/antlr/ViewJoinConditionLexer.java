// $ANTLR 3.5.2 ViewJoinCondition.g 2026-12-14 17:49:38

package com.draledor.adf.grid.view3.parse.antlr;


import org.antlr.runtime.*;
import java.util.Stack;
import java.util.List;
import java.util.ArrayList;

@SuppressWarnings("all")
public class ViewJoinConditionLexer extends Lexer {
	public static final int EOF=-1;
	public static final int AND=4;
	public static final int AS=5;
	public static final int A_=6;
	public static final int B_=7;
	public static final int COMMA=8;
	public static final int C_=9;
	public static final int DOT=10;
	public static final int D_=11;
	public static final int EQ=12;
	public static final int ESC_SEQ=13;
	public static final int E_=14;
	public static final int FALSE=15;
	public static final int FLOAT=16;
	public static final int FORMAT=17;
	public static final int FROM=18;
	public static final int F_=19;
	public static final int GT=20;
	public static final int G_=21;
	public static final int H_=22;
	public static final int INT=23;
	public static final int I_=24;
	public static final int J_=25;
	public static final int K_=26;
	public static final int LBRACK=27;
	public static final int LPAD=28;
	public static final int LPAREN=29;
	public static final int LT=30;
	public static final int L_=31;
	public static final int MAIN=32;
	public static final int MINUS=33;
	public static final int M_=34;
	public static final int NEQ=35;
	public static final int N_=36;
	public static final int OR=37;
	public static final int O_=38;
	public static final int PATHSEP=39;
	public static final int P_=40;
	public static final int Q_=41;
	public static final int RBRACK=42;
	public static final int REGIONNAME=43;
	public static final int RPAD=44;
	public static final int RPAREN=45;
	public static final int R_=46;
	public static final int SELECT=47;
	public static final int SEMI=48;
	public static final int STRING=49;
	public static final int S_=50;
	public static final int TRUE=51;
	public static final int T_=52;
	public static final int UDF=53;
	public static final int USERDEFFUNC=54;
	public static final int U_=55;
	public static final int VARNAME=56;
	public static final int VIEW=57;
	public static final int V_=58;
	public static final int WHERE=59;
	public static final int WS=60;
	public static final int W_=61;
	public static final int X_=62;
	public static final int Y_=63;
	public static final int Z_=64;

	// delegates
	// delegators
	public Lexer[] getDelegates() {
		return new Lexer[] {};
	}

	public ViewJoinConditionLexer() {} 
	public ViewJoinConditionLexer(CharStream input) {
		this(input, new RecognizerSharedState());
	}
	public ViewJoinConditionLexer(CharStream input, RecognizerSharedState state) {
		super(input,state);
	}
	@Override public String getGrammarFileName() { return "ViewJoinCondition.g"; }

	// $ANTLR start "SELECT"
	public final void mSELECT() throws RecognitionException {
		try {
			int _type = SELECT;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:117:8: ( S_ E_ L_ E_ C_ T_ )
			// ViewJoinCondition.g:117:10: S_ E_ L_ E_ C_ T_
			{
			mS_(); 

			mE_(); 

			mL_(); 

			mE_(); 

			mC_(); 

			mT_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "SELECT"

	// $ANTLR start "FROM"
	public final void mFROM() throws RecognitionException {
		try {
			int _type = FROM;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:118:6: ( F_ R_ O_ M_ )
			// ViewJoinCondition.g:118:8: F_ R_ O_ M_
			{
			mF_(); 

			mR_(); 

			mO_(); 

			mM_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "FROM"

	// $ANTLR start "WHERE"
	public final void mWHERE() throws RecognitionException {
		try {
			int _type = WHERE;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:119:7: ( W_ H_ E_ R_ E_ )
			// ViewJoinCondition.g:119:9: W_ H_ E_ R_ E_
			{
			mW_(); 

			mH_(); 

			mE_(); 

			mR_(); 

			mE_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "WHERE"

	// $ANTLR start "AS"
	public final void mAS() throws RecognitionException {
		try {
			int _type = AS;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:120:4: ( A_ S_ )
			// ViewJoinCondition.g:120:6: A_ S_
			{
			mA_(); 

			mS_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "AS"

	// $ANTLR start "AND"
	public final void mAND() throws RecognitionException {
		try {
			int _type = AND;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:121:5: ( A_ N_ D_ )
			// ViewJoinCondition.g:121:7: A_ N_ D_
			{
			mA_(); 

			mN_(); 

			mD_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "AND"

	// $ANTLR start "OR"
	public final void mOR() throws RecognitionException {
		try {
			int _type = OR;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:122:4: ( O_ R_ )
			// ViewJoinCondition.g:122:6: O_ R_
			{
			mO_(); 

			mR_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "OR"

	// $ANTLR start "TRUE"
	public final void mTRUE() throws RecognitionException {
		try {
			int _type = TRUE;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:123:6: ( T_ R_ U_ E_ )
			// ViewJoinCondition.g:123:8: T_ R_ U_ E_
			{
			mT_(); 

			mR_(); 

			mU_(); 

			mE_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "TRUE"

	// $ANTLR start "FALSE"
	public final void mFALSE() throws RecognitionException {
		try {
			int _type = FALSE;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:124:7: ( F_ A_ L_ S_ E_ )
			// ViewJoinCondition.g:124:9: F_ A_ L_ S_ E_
			{
			mF_(); 

			mA_(); 

			mL_(); 

			mS_(); 

			mE_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "FALSE"

	// $ANTLR start "VIEW"
	public final void mVIEW() throws RecognitionException {
		try {
			int _type = VIEW;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:125:6: ( V_ I_ E_ W_ )
			// ViewJoinCondition.g:125:8: V_ I_ E_ W_
			{
			mV_(); 

			mI_(); 

			mE_(); 

			mW_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "VIEW"

	// $ANTLR start "MAIN"
	public final void mMAIN() throws RecognitionException {
		try {
			int _type = MAIN;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:126:6: ( M_ A_ I_ N_ )
			// ViewJoinCondition.g:126:8: M_ A_ I_ N_
			{
			mM_(); 

			mA_(); 

			mI_(); 

			mN_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "MAIN"

	// $ANTLR start "FORMAT"
	public final void mFORMAT() throws RecognitionException {
		try {
			int _type = FORMAT;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:127:8: ( F_ O_ R_ M_ A_ T_ )
			// ViewJoinCondition.g:127:10: F_ O_ R_ M_ A_ T_
			{
			mF_(); 

			mO_(); 

			mR_(); 

			mM_(); 

			mA_(); 

			mT_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "FORMAT"

	// $ANTLR start "LPAD"
	public final void mLPAD() throws RecognitionException {
		try {
			int _type = LPAD;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:128:6: ( L_ P_ A_ D_ )
			// ViewJoinCondition.g:128:8: L_ P_ A_ D_
			{
			mL_(); 

			mP_(); 

			mA_(); 

			mD_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "LPAD"

	// $ANTLR start "RPAD"
	public final void mRPAD() throws RecognitionException {
		try {
			int _type = RPAD;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:129:6: ( R_ P_ A_ D_ )
			// ViewJoinCondition.g:129:8: R_ P_ A_ D_
			{
			mR_(); 

			mP_(); 

			mA_(); 

			mD_(); 

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "RPAD"

	// $ANTLR start "USERDEFFUNC"
	public final void mUSERDEFFUNC() throws RecognitionException {
		try {
			int _type = USERDEFFUNC;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:133:2: ( UDF '_' ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' )+ )
			// ViewJoinCondition.g:133:4: UDF '_' ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' )+
			{
			mUDF(); 

			match('_'); 
			// ViewJoinCondition.g:133:12: ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' )+
			int cnt1=0;
			loop1:
			while (true) {
				int alt1=2;
				int LA1_0 = input.LA(1);
				if ( ((LA1_0 >= '0' && LA1_0 <= '9')||(LA1_0 >= 'A' && LA1_0 <= 'Z')||LA1_0=='_'||(LA1_0 >= 'a' && LA1_0 <= 'z')) ) {
					alt1=1;
				}

				switch (alt1) {
				case 1 :
					// ViewJoinCondition.g:
					{
					if ( (input.LA(1) >= '0' && input.LA(1) <= '9')||(input.LA(1) >= 'A' && input.LA(1) <= 'Z')||input.LA(1)=='_'||(input.LA(1) >= 'a' && input.LA(1) <= 'z') ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

				default :
					if ( cnt1 >= 1 ) break loop1;
					EarlyExitException eee = new EarlyExitException(1, input);
					throw eee;
				}
				cnt1++;
			}

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "USERDEFFUNC"

	// $ANTLR start "UDF"
	public final void mUDF() throws RecognitionException {
		try {
			// ViewJoinCondition.g:138:5: ( U_ D_ F_ )
			// ViewJoinCondition.g:138:7: U_ D_ F_
			{
			mU_(); 

			mD_(); 

			mF_(); 

			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "UDF"

	// $ANTLR start "VARNAME"
	public final void mVARNAME() throws RecognitionException {
		try {
			int _type = VARNAME;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:140:2: ( ( 'a' .. 'z' | 'A' .. 'Z' | '_' ) ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' )* )
			// ViewJoinCondition.g:140:4: ( 'a' .. 'z' | 'A' .. 'Z' | '_' ) ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' )*
			{
			if ( (input.LA(1) >= 'A' && input.LA(1) <= 'Z')||input.LA(1)=='_'||(input.LA(1) >= 'a' && input.LA(1) <= 'z') ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			// ViewJoinCondition.g:140:32: ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' )*
			loop2:
			while (true) {
				int alt2=2;
				int LA2_0 = input.LA(1);
				if ( ((LA2_0 >= '0' && LA2_0 <= '9')||(LA2_0 >= 'A' && LA2_0 <= 'Z')||LA2_0=='_'||(LA2_0 >= 'a' && LA2_0 <= 'z')) ) {
					alt2=1;
				}

				switch (alt2) {
				case 1 :
					// ViewJoinCondition.g:
					{
					if ( (input.LA(1) >= '0' && input.LA(1) <= '9')||(input.LA(1) >= 'A' && input.LA(1) <= 'Z')||input.LA(1)=='_'||(input.LA(1) >= 'a' && input.LA(1) <= 'z') ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

				default :
					break loop2;
				}
			}

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "VARNAME"

	// $ANTLR start "REGIONNAME"
	public final void mREGIONNAME() throws RecognitionException {
		try {
			int _type = REGIONNAME;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:145:2: ( ( PATHSEP ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' | '-' )+ )+ )
			// ViewJoinCondition.g:145:4: ( PATHSEP ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' | '-' )+ )+
			{
			// ViewJoinCondition.g:145:4: ( PATHSEP ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' | '-' )+ )+
			int cnt4=0;
			loop4:
			while (true) {
				int alt4=2;
				int LA4_0 = input.LA(1);
				if ( (LA4_0=='/') ) {
					alt4=1;
				}

				switch (alt4) {
				case 1 :
					// ViewJoinCondition.g:145:5: PATHSEP ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' | '-' )+
					{
					mPATHSEP(); 

					// ViewJoinCondition.g:145:13: ( 'a' .. 'z' | 'A' .. 'Z' | '0' .. '9' | '_' | '-' )+
					int cnt3=0;
					loop3:
					while (true) {
						int alt3=2;
						int LA3_0 = input.LA(1);
						if ( (LA3_0=='-'||(LA3_0 >= '0' && LA3_0 <= '9')||(LA3_0 >= 'A' && LA3_0 <= 'Z')||LA3_0=='_'||(LA3_0 >= 'a' && LA3_0 <= 'z')) ) {
							alt3=1;
						}

						switch (alt3) {
						case 1 :
							// ViewJoinCondition.g:
							{
							if ( input.LA(1)=='-'||(input.LA(1) >= '0' && input.LA(1) <= '9')||(input.LA(1) >= 'A' && input.LA(1) <= 'Z')||input.LA(1)=='_'||(input.LA(1) >= 'a' && input.LA(1) <= 'z') ) {
								input.consume();
							}
							else {
								MismatchedSetException mse = new MismatchedSetException(null,input);
								recover(mse);
								throw mse;
							}
							}
							break;

						default :
							if ( cnt3 >= 1 ) break loop3;
							EarlyExitException eee = new EarlyExitException(3, input);
							throw eee;
						}
						cnt3++;
					}

					}
					break;

				default :
					if ( cnt4 >= 1 ) break loop4;
					EarlyExitException eee = new EarlyExitException(4, input);
					throw eee;
				}
				cnt4++;
			}

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "REGIONNAME"

	// $ANTLR start "PATHSEP"
	public final void mPATHSEP() throws RecognitionException {
		try {
			// ViewJoinCondition.g:150:9: ( '/' )
			// ViewJoinCondition.g:150:11: '/'
			{
			match('/'); 
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "PATHSEP"

	// $ANTLR start "INT"
	public final void mINT() throws RecognitionException {
		try {
			int _type = INT;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:151:5: ( ( MINUS )? ( '0' .. '9' )+ )
			// ViewJoinCondition.g:151:7: ( MINUS )? ( '0' .. '9' )+
			{
			// ViewJoinCondition.g:151:7: ( MINUS )?
			int alt5=2;
			int LA5_0 = input.LA(1);
			if ( (LA5_0=='-') ) {
				alt5=1;
			}
			switch (alt5) {
				case 1 :
					// ViewJoinCondition.g:
					{
					if ( input.LA(1)=='-' ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

			}

			// ViewJoinCondition.g:151:14: ( '0' .. '9' )+
			int cnt6=0;
			loop6:
			while (true) {
				int alt6=2;
				int LA6_0 = input.LA(1);
				if ( ((LA6_0 >= '0' && LA6_0 <= '9')) ) {
					alt6=1;
				}

				switch (alt6) {
				case 1 :
					// ViewJoinCondition.g:
					{
					if ( (input.LA(1) >= '0' && input.LA(1) <= '9') ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

				default :
					if ( cnt6 >= 1 ) break loop6;
					EarlyExitException eee = new EarlyExitException(6, input);
					throw eee;
				}
				cnt6++;
			}

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "INT"

	// $ANTLR start "FLOAT"
	public final void mFLOAT() throws RecognitionException {
		try {
			int _type = FLOAT;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:153:7: ( ( MINUS )? ( '0' .. '9' )+ '.' ( '0' .. '9' )+ )
			// ViewJoinCondition.g:153:9: ( MINUS )? ( '0' .. '9' )+ '.' ( '0' .. '9' )+
			{
			// ViewJoinCondition.g:153:9: ( MINUS )?
			int alt7=2;
			int LA7_0 = input.LA(1);
			if ( (LA7_0=='-') ) {
				alt7=1;
			}
			switch (alt7) {
				case 1 :
					// ViewJoinCondition.g:
					{
					if ( input.LA(1)=='-' ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

			}

			// ViewJoinCondition.g:153:16: ( '0' .. '9' )+
			int cnt8=0;
			loop8:
			while (true) {
				int alt8=2;
				int LA8_0 = input.LA(1);
				if ( ((LA8_0 >= '0' && LA8_0 <= '9')) ) {
					alt8=1;
				}

				switch (alt8) {
				case 1 :
					// ViewJoinCondition.g:
					{
					if ( (input.LA(1) >= '0' && input.LA(1) <= '9') ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

				default :
					if ( cnt8 >= 1 ) break loop8;
					EarlyExitException eee = new EarlyExitException(8, input);
					throw eee;
				}
				cnt8++;
			}

			match('.'); 
			// ViewJoinCondition.g:153:32: ( '0' .. '9' )+
			int cnt9=0;
			loop9:
			while (true) {
				int alt9=2;
				int LA9_0 = input.LA(1);
				if ( ((LA9_0 >= '0' && LA9_0 <= '9')) ) {
					alt9=1;
				}

				switch (alt9) {
				case 1 :
					// ViewJoinCondition.g:
					{
					if ( (input.LA(1) >= '0' && input.LA(1) <= '9') ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

				default :
					if ( cnt9 >= 1 ) break loop9;
					EarlyExitException eee = new EarlyExitException(9, input);
					throw eee;
				}
				cnt9++;
			}

			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "FLOAT"

	// $ANTLR start "MINUS"
	public final void mMINUS() throws RecognitionException {
		try {
			// ViewJoinCondition.g:157:7: ( '-' )
			// ViewJoinCondition.g:157:9: '-'
			{
			match('-'); 
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "MINUS"

	// $ANTLR start "STRING"
	public final void mSTRING() throws RecognitionException {
		try {
			int _type = STRING;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:159:2: ( '\"' ( ESC_SEQ |~ ( '\\\\' | '\"' ) )* '\"' )
			// ViewJoinCondition.g:159:4: '\"' ( ESC_SEQ |~ ( '\\\\' | '\"' ) )* '\"'
			{
			match('\"'); 
			// ViewJoinCondition.g:159:8: ( ESC_SEQ |~ ( '\\\\' | '\"' ) )*
			loop10:
			while (true) {
				int alt10=3;
				int LA10_0 = input.LA(1);
				if ( (LA10_0=='\\') ) {
					alt10=1;
				}
				else if ( ((LA10_0 >= '\u0000' && LA10_0 <= '!')||(LA10_0 >= '#' && LA10_0 <= '[')||(LA10_0 >= ']' && LA10_0 <= '\uFFFF')) ) {
					alt10=2;
				}

				switch (alt10) {
				case 1 :
					// ViewJoinCondition.g:159:9: ESC_SEQ
					{
					mESC_SEQ(); 

					}
					break;
				case 2 :
					// ViewJoinCondition.g:159:19: ~ ( '\\\\' | '\"' )
					{
					if ( (input.LA(1) >= '\u0000' && input.LA(1) <= '!')||(input.LA(1) >= '#' && input.LA(1) <= '[')||(input.LA(1) >= ']' && input.LA(1) <= '\uFFFF') ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

				default :
					break loop10;
				}
			}

			match('\"'); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "STRING"

	// $ANTLR start "ESC_SEQ"
	public final void mESC_SEQ() throws RecognitionException {
		try {
			// ViewJoinCondition.g:165:2: ( '\\\\' ( 'b' | 't' | 'n' | 'f' | 'r' | '\"' | '\\'' | '\\\\' ) )
			// ViewJoinCondition.g:165:4: '\\\\' ( 'b' | 't' | 'n' | 'f' | 'r' | '\"' | '\\'' | '\\\\' )
			{
			match('\\'); 
			if ( input.LA(1)=='\"'||input.LA(1)=='\''||input.LA(1)=='\\'||input.LA(1)=='b'||input.LA(1)=='f'||input.LA(1)=='n'||input.LA(1)=='r'||input.LA(1)=='t' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "ESC_SEQ"

	// $ANTLR start "EQ"
	public final void mEQ() throws RecognitionException {
		try {
			int _type = EQ;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:167:4: ( '=' )
			// ViewJoinCondition.g:167:6: '='
			{
			match('='); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "EQ"

	// $ANTLR start "NEQ"
	public final void mNEQ() throws RecognitionException {
		try {
			int _type = NEQ;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:168:5: ( '!=' | '<>' )
			int alt11=2;
			int LA11_0 = input.LA(1);
			if ( (LA11_0=='!') ) {
				alt11=1;
			}
			else if ( (LA11_0=='<') ) {
				alt11=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 11, 0, input);
				throw nvae;
			}

			switch (alt11) {
				case 1 :
					// ViewJoinCondition.g:168:7: '!='
					{
					match("!="); 

					}
					break;
				case 2 :
					// ViewJoinCondition.g:168:14: '<>'
					{
					match("<>"); 

					}
					break;

			}
			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "NEQ"

	// $ANTLR start "GT"
	public final void mGT() throws RecognitionException {
		try {
			int _type = GT;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:169:4: ( '>' )
			// ViewJoinCondition.g:169:6: '>'
			{
			match('>'); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "GT"

	// $ANTLR start "LT"
	public final void mLT() throws RecognitionException {
		try {
			int _type = LT;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:170:4: ( '<' )
			// ViewJoinCondition.g:170:6: '<'
			{
			match('<'); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "LT"

	// $ANTLR start "LPAREN"
	public final void mLPAREN() throws RecognitionException {
		try {
			int _type = LPAREN;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:171:8: ( '(' )
			// ViewJoinCondition.g:171:10: '('
			{
			match('('); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "LPAREN"

	// $ANTLR start "RPAREN"
	public final void mRPAREN() throws RecognitionException {
		try {
			int _type = RPAREN;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:172:8: ( ')' )
			// ViewJoinCondition.g:172:10: ')'
			{
			match(')'); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "RPAREN"

	// $ANTLR start "LBRACK"
	public final void mLBRACK() throws RecognitionException {
		try {
			int _type = LBRACK;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:173:8: ( '[' )
			// ViewJoinCondition.g:173:10: '['
			{
			match('['); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "LBRACK"

	// $ANTLR start "RBRACK"
	public final void mRBRACK() throws RecognitionException {
		try {
			int _type = RBRACK;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:174:8: ( ']' )
			// ViewJoinCondition.g:174:10: ']'
			{
			match(']'); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "RBRACK"

	// $ANTLR start "COMMA"
	public final void mCOMMA() throws RecognitionException {
		try {
			int _type = COMMA;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:175:7: ( ',' )
			// ViewJoinCondition.g:175:9: ','
			{
			match(','); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "COMMA"

	// $ANTLR start "DOT"
	public final void mDOT() throws RecognitionException {
		try {
			int _type = DOT;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:176:5: ( '.' )
			// ViewJoinCondition.g:176:7: '.'
			{
			match('.'); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "DOT"

	// $ANTLR start "SEMI"
	public final void mSEMI() throws RecognitionException {
		try {
			int _type = SEMI;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:177:6: ( ';' )
			// ViewJoinCondition.g:177:8: ';'
			{
			match(';'); 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "SEMI"

	// $ANTLR start "WS"
	public final void mWS() throws RecognitionException {
		try {
			int _type = WS;
			int _channel = DEFAULT_TOKEN_CHANNEL;
			// ViewJoinCondition.g:179:4: ( ( ' ' | '\\t' | '\\r' | '\\n' )+ )
			// ViewJoinCondition.g:179:6: ( ' ' | '\\t' | '\\r' | '\\n' )+
			{
			// ViewJoinCondition.g:179:6: ( ' ' | '\\t' | '\\r' | '\\n' )+
			int cnt12=0;
			loop12:
			while (true) {
				int alt12=2;
				int LA12_0 = input.LA(1);
				if ( ((LA12_0 >= '\t' && LA12_0 <= '\n')||LA12_0=='\r'||LA12_0==' ') ) {
					alt12=1;
				}

				switch (alt12) {
				case 1 :
					// ViewJoinCondition.g:
					{
					if ( (input.LA(1) >= '\t' && input.LA(1) <= '\n')||input.LA(1)=='\r'||input.LA(1)==' ' ) {
						input.consume();
					}
					else {
						MismatchedSetException mse = new MismatchedSetException(null,input);
						recover(mse);
						throw mse;
					}
					}
					break;

				default :
					if ( cnt12 >= 1 ) break loop12;
					EarlyExitException eee = new EarlyExitException(12, input);
					throw eee;
				}
				cnt12++;
			}

			 _channel = HIDDEN; 
			}

			state.type = _type;
			state.channel = _channel;
		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "WS"

	// $ANTLR start "A_"
	public final void mA_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:181:13: ( 'a' | 'A' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='A'||input.LA(1)=='a' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "A_"

	// $ANTLR start "B_"
	public final void mB_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:182:13: ( 'b' | 'B' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='B'||input.LA(1)=='b' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "B_"

	// $ANTLR start "C_"
	public final void mC_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:183:13: ( 'c' | 'C' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='C'||input.LA(1)=='c' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "C_"

	// $ANTLR start "D_"
	public final void mD_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:184:13: ( 'd' | 'D' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='D'||input.LA(1)=='d' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "D_"

	// $ANTLR start "E_"
	public final void mE_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:185:13: ( 'e' | 'E' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='E'||input.LA(1)=='e' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "E_"

	// $ANTLR start "F_"
	public final void mF_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:186:13: ( 'f' | 'F' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='F'||input.LA(1)=='f' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "F_"

	// $ANTLR start "G_"
	public final void mG_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:187:13: ( 'g' | 'G' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='G'||input.LA(1)=='g' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "G_"

	// $ANTLR start "H_"
	public final void mH_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:188:13: ( 'h' | 'H' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='H'||input.LA(1)=='h' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "H_"

	// $ANTLR start "I_"
	public final void mI_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:189:13: ( 'i' | 'I' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='I'||input.LA(1)=='i' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "I_"

	// $ANTLR start "J_"
	public final void mJ_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:190:13: ( 'j' | 'J' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='J'||input.LA(1)=='j' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "J_"

	// $ANTLR start "K_"
	public final void mK_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:191:13: ( 'k' | 'K' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='K'||input.LA(1)=='k' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "K_"

	// $ANTLR start "L_"
	public final void mL_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:192:13: ( 'l' | 'L' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='L'||input.LA(1)=='l' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "L_"

	// $ANTLR start "M_"
	public final void mM_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:193:13: ( 'm' | 'M' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='M'||input.LA(1)=='m' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "M_"

	// $ANTLR start "N_"
	public final void mN_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:194:13: ( 'n' | 'N' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='N'||input.LA(1)=='n' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "N_"

	// $ANTLR start "O_"
	public final void mO_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:195:13: ( 'o' | 'O' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='O'||input.LA(1)=='o' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "O_"

	// $ANTLR start "P_"
	public final void mP_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:196:13: ( 'p' | 'P' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='P'||input.LA(1)=='p' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "P_"

	// $ANTLR start "Q_"
	public final void mQ_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:197:13: ( 'q' | 'Q' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='Q'||input.LA(1)=='q' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "Q_"

	// $ANTLR start "R_"
	public final void mR_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:198:13: ( 'r' | 'R' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='R'||input.LA(1)=='r' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "R_"

	// $ANTLR start "S_"
	public final void mS_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:199:13: ( 's' | 'S' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='S'||input.LA(1)=='s' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "S_"

	// $ANTLR start "T_"
	public final void mT_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:200:13: ( 't' | 'T' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='T'||input.LA(1)=='t' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "T_"

	// $ANTLR start "U_"
	public final void mU_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:201:13: ( 'u' | 'U' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='U'||input.LA(1)=='u' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "U_"

	// $ANTLR start "V_"
	public final void mV_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:202:13: ( 'v' | 'V' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='V'||input.LA(1)=='v' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "V_"

	// $ANTLR start "W_"
	public final void mW_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:203:13: ( 'w' | 'W' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='W'||input.LA(1)=='w' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "W_"

	// $ANTLR start "X_"
	public final void mX_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:204:13: ( 'x' | 'X' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='X'||input.LA(1)=='x' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "X_"

	// $ANTLR start "Y_"
	public final void mY_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:205:13: ( 'y' | 'Y' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='Y'||input.LA(1)=='y' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "Y_"

	// $ANTLR start "Z_"
	public final void mZ_() throws RecognitionException {
		try {
			// ViewJoinCondition.g:206:13: ( 'z' | 'Z' )
			// ViewJoinCondition.g:
			{
			if ( input.LA(1)=='Z'||input.LA(1)=='z' ) {
				input.consume();
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				recover(mse);
				throw mse;
			}
			}

		}
		finally {
			// do for sure before leaving
		}
	}
	// $ANTLR end "Z_"

	@Override
	public void mTokens() throws RecognitionException {
		// ViewJoinCondition.g:1:8: ( SELECT | FROM | WHERE | AS | AND | OR | TRUE | FALSE | VIEW | MAIN | FORMAT | LPAD | RPAD | USERDEFFUNC | VARNAME | REGIONNAME | INT | FLOAT | STRING | EQ | NEQ | GT | LT | LPAREN | RPAREN | LBRACK | RBRACK | COMMA | DOT | SEMI | WS )
		int alt13=31;
		alt13 = dfa13.predict(input);
		switch (alt13) {
			case 1 :
				// ViewJoinCondition.g:1:10: SELECT
				{
				mSELECT(); 

				}
				break;
			case 2 :
				// ViewJoinCondition.g:1:17: FROM
				{
				mFROM(); 

				}
				break;
			case 3 :
				// ViewJoinCondition.g:1:22: WHERE
				{
				mWHERE(); 

				}
				break;
			case 4 :
				// ViewJoinCondition.g:1:28: AS
				{
				mAS(); 

				}
				break;
			case 5 :
				// ViewJoinCondition.g:1:31: AND
				{
				mAND(); 

				}
				break;
			case 6 :
				// ViewJoinCondition.g:1:35: OR
				{
				mOR(); 

				}
				break;
			case 7 :
				// ViewJoinCondition.g:1:38: TRUE
				{
				mTRUE(); 

				}
				break;
			case 8 :
				// ViewJoinCondition.g:1:43: FALSE
				{
				mFALSE(); 

				}
				break;
			case 9 :
				// ViewJoinCondition.g:1:49: VIEW
				{
				mVIEW(); 

				}
				break;
			case 10 :
				// ViewJoinCondition.g:1:54: MAIN
				{
				mMAIN(); 

				}
				break;
			case 11 :
				// ViewJoinCondition.g:1:59: FORMAT
				{
				mFORMAT(); 

				}
				break;
			case 12 :
				// ViewJoinCondition.g:1:66: LPAD
				{
				mLPAD(); 

				}
				break;
			case 13 :
				// ViewJoinCondition.g:1:71: RPAD
				{
				mRPAD(); 

				}
				break;
			case 14 :
				// ViewJoinCondition.g:1:76: USERDEFFUNC
				{
				mUSERDEFFUNC(); 

				}
				break;
			case 15 :
				// ViewJoinCondition.g:1:88: VARNAME
				{
				mVARNAME(); 

				}
				break;
			case 16 :
				// ViewJoinCondition.g:1:96: REGIONNAME
				{
				mREGIONNAME(); 

				}
				break;
			case 17 :
				// ViewJoinCondition.g:1:107: INT
				{
				mINT(); 

				}
				break;
			case 18 :
				// ViewJoinCondition.g:1:111: FLOAT
				{
				mFLOAT(); 

				}
				break;
			case 19 :
				// ViewJoinCondition.g:1:117: STRING
				{
				mSTRING(); 

				}
				break;
			case 20 :
				// ViewJoinCondition.g:1:124: EQ
				{
				mEQ(); 

				}
				break;
			case 21 :
				// ViewJoinCondition.g:1:127: NEQ
				{
				mNEQ(); 

				}
				break;
			case 22 :
				// ViewJoinCondition.g:1:131: GT
				{
				mGT(); 

				}
				break;
			case 23 :
				// ViewJoinCondition.g:1:134: LT
				{
				mLT(); 

				}
				break;
			case 24 :
				// ViewJoinCondition.g:1:137: LPAREN
				{
				mLPAREN(); 

				}
				break;
			case 25 :
				// ViewJoinCondition.g:1:144: RPAREN
				{
				mRPAREN(); 

				}
				break;
			case 26 :
				// ViewJoinCondition.g:1:151: LBRACK
				{
				mLBRACK(); 

				}
				break;
			case 27 :
				// ViewJoinCondition.g:1:158: RBRACK
				{
				mRBRACK(); 

				}
				break;
			case 28 :
				// ViewJoinCondition.g:1:165: COMMA
				{
				mCOMMA(); 

				}
				break;
			case 29 :
				// ViewJoinCondition.g:1:171: DOT
				{
				mDOT(); 

				}
				break;
			case 30 :
				// ViewJoinCondition.g:1:175: SEMI
				{
				mSEMI(); 

				}
				break;
			case 31 :
				// ViewJoinCondition.g:1:180: WS
				{
				mWS(); 

				}
				break;

		}
	}


	protected DFA13 dfa13 = new DFA13(this);
	static final String DFA13_eotS =
		"\1\uffff\13\14\3\uffff\1\53\3\uffff\1\55\11\uffff\5\14\1\63\1\14\1\65"+
		"\6\14\3\uffff\5\14\1\uffff\1\101\1\uffff\7\14\1\111\3\14\1\uffff\1\115"+
		"\1\116\1\117\1\120\1\121\2\14\1\uffff\1\124\1\14\1\126\5\uffff\1\127\1"+
		"\130\1\uffff\1\131\4\uffff";
	static final String DFA13_eofS =
		"\132\uffff";
	static final String DFA13_minS =
		"\1\11\1\105\1\101\1\110\1\116\2\122\1\111\1\101\2\120\1\104\2\uffff\1"+
		"\60\1\56\3\uffff\1\76\11\uffff\1\114\1\117\1\114\1\122\1\105\1\60\1\104"+
		"\1\60\1\125\1\105\1\111\2\101\1\106\3\uffff\1\105\1\115\1\123\1\115\1"+
		"\122\1\uffff\1\60\1\uffff\1\105\1\127\1\116\2\104\1\137\1\103\1\60\1\105"+
		"\1\101\1\105\1\uffff\6\60\1\124\1\uffff\1\60\1\124\1\60\5\uffff\2\60\1"+
		"\uffff\1\60\4\uffff";
	static final String DFA13_maxS =
		"\1\172\1\145\1\162\1\150\1\163\2\162\1\151\1\141\2\160\1\144\2\uffff\2"+
		"\71\3\uffff\1\76\11\uffff\1\154\1\157\1\154\1\162\1\145\1\172\1\144\1"+
		"\172\1\165\1\145\1\151\2\141\1\146\3\uffff\1\145\1\155\1\163\1\155\1\162"+
		"\1\uffff\1\172\1\uffff\1\145\1\167\1\156\2\144\1\137\1\143\1\172\1\145"+
		"\1\141\1\145\1\uffff\6\172\1\164\1\uffff\1\172\1\164\1\172\5\uffff\2\172"+
		"\1\uffff\1\172\4\uffff";
	static final String DFA13_acceptS =
		"\14\uffff\1\17\1\20\2\uffff\1\23\1\24\1\25\1\uffff\1\26\1\30\1\31\1\32"+
		"\1\33\1\34\1\35\1\36\1\37\16\uffff\1\21\1\22\1\27\5\uffff\1\4\1\uffff"+
		"\1\6\13\uffff\1\5\7\uffff\1\2\3\uffff\1\7\1\11\1\12\1\14\1\15\2\uffff"+
		"\1\10\1\uffff\1\3\1\16\1\1\1\13";
	static final String DFA13_specialS =
		"\132\uffff}>";
	static final String[] DFA13_transitionS = {
			"\2\34\2\uffff\1\34\22\uffff\1\34\1\22\1\20\5\uffff\1\25\1\26\2\uffff"+
			"\1\31\1\16\1\32\1\15\12\17\1\uffff\1\33\1\23\1\21\1\24\2\uffff\1\4\4"+
			"\14\1\2\5\14\1\11\1\10\1\14\1\5\2\14\1\12\1\1\1\6\1\13\1\7\1\3\3\14\1"+
			"\27\1\uffff\1\30\1\uffff\1\14\1\uffff\1\4\4\14\1\2\5\14\1\11\1\10\1\14"+
			"\1\5\2\14\1\12\1\1\1\6\1\13\1\7\1\3\3\14",
			"\1\35\37\uffff\1\35",
			"\1\37\15\uffff\1\40\2\uffff\1\36\16\uffff\1\37\15\uffff\1\40\2\uffff"+
			"\1\36",
			"\1\41\37\uffff\1\41",
			"\1\43\4\uffff\1\42\32\uffff\1\43\4\uffff\1\42",
			"\1\44\37\uffff\1\44",
			"\1\45\37\uffff\1\45",
			"\1\46\37\uffff\1\46",
			"\1\47\37\uffff\1\47",
			"\1\50\37\uffff\1\50",
			"\1\51\37\uffff\1\51",
			"\1\52\37\uffff\1\52",
			"",
			"",
			"\12\17",
			"\1\54\1\uffff\12\17",
			"",
			"",
			"",
			"\1\22",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"\1\56\37\uffff\1\56",
			"\1\57\37\uffff\1\57",
			"\1\60\37\uffff\1\60",
			"\1\61\37\uffff\1\61",
			"\1\62\37\uffff\1\62",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\1\64\37\uffff\1\64",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\1\66\37\uffff\1\66",
			"\1\67\37\uffff\1\67",
			"\1\70\37\uffff\1\70",
			"\1\71\37\uffff\1\71",
			"\1\72\37\uffff\1\72",
			"\1\73\37\uffff\1\73",
			"",
			"",
			"",
			"\1\74\37\uffff\1\74",
			"\1\75\37\uffff\1\75",
			"\1\76\37\uffff\1\76",
			"\1\77\37\uffff\1\77",
			"\1\100\37\uffff\1\100",
			"",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"",
			"\1\102\37\uffff\1\102",
			"\1\103\37\uffff\1\103",
			"\1\104\37\uffff\1\104",
			"\1\105\37\uffff\1\105",
			"\1\106\37\uffff\1\106",
			"\1\107",
			"\1\110\37\uffff\1\110",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\1\112\37\uffff\1\112",
			"\1\113\37\uffff\1\113",
			"\1\114\37\uffff\1\114",
			"",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\12\122\7\uffff\32\122\4\uffff\1\122\1\uffff\32\122",
			"\1\123\37\uffff\1\123",
			"",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"\1\125\37\uffff\1\125",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"",
			"",
			"",
			"",
			"",
			"\12\122\7\uffff\32\122\4\uffff\1\122\1\uffff\32\122",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"",
			"\12\14\7\uffff\32\14\4\uffff\1\14\1\uffff\32\14",
			"",
			"",
			"",
			""
	};

	static final short[] DFA13_eot = DFA.unpackEncodedString(DFA13_eotS);
	static final short[] DFA13_eof = DFA.unpackEncodedString(DFA13_eofS);
	static final char[] DFA13_min = DFA.unpackEncodedStringToUnsignedChars(DFA13_minS);
	static final char[] DFA13_max = DFA.unpackEncodedStringToUnsignedChars(DFA13_maxS);
	static final short[] DFA13_accept = DFA.unpackEncodedString(DFA13_acceptS);
	static final short[] DFA13_special = DFA.unpackEncodedString(DFA13_specialS);
	static final short[][] DFA13_transition;

	static {
		int numStates = DFA13_transitionS.length;
		DFA13_transition = new short[numStates][];
		for (int i=0; i<numStates; i++) {
			DFA13_transition[i] = DFA.unpackEncodedString(DFA13_transitionS[i]);
		}
	}

	protected class DFA13 extends DFA {

		public DFA13(BaseRecognizer recognizer) {
			this.recognizer = recognizer;
			this.decisionNumber = 13;
			this.eot = DFA13_eot;
			this.eof = DFA13_eof;
			this.min = DFA13_min;
			this.max = DFA13_max;
			this.accept = DFA13_accept;
			this.special = DFA13_special;
			this.transition = DFA13_transition;
		}
		@Override
		public String getDescription() {
			return "1:1: Tokens : ( SELECT | FROM | WHERE | AS | AND | OR | TRUE | FALSE | VIEW | MAIN | FORMAT | LPAD | RPAD | USERDEFFUNC | VARNAME | REGIONNAME | INT | FLOAT | STRING | EQ | NEQ | GT | LT | LPAREN | RPAREN | LBRACK | RBRACK | COMMA | DOT | SEMI | WS );";
		}
	}

}
