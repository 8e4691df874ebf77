/*
 * Command-line tool that prints a shuffle key for a table joined to a view's main table, then the
 * current epoch milliseconds. It parses a relation string into relation expressions and passes
 * them, with the table and view names, to WanShuffleUtils.
 */
package utils;

import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.WanShuffleUtils;

import java.util.Map;

public class GenShuffleKey {

    public static void main(String[] args){
        String mainTableName = "/project_one/vbak";
        String viewId = "/edm/sales_order_v1";
        String currentTableName = "/project_one/vbpa";
        String current2MainRelations = "vbeln=/project_one/vbak.vbeln";

        // Arguments replace the defaults only when exactly four are given; any other count keeps
        // all four defaults.
        if(args != null && args.length == 4){
            mainTableName = args[0];
            viewId = args[1];
            currentTableName = args[2];
            current2MainRelations = args[3];
        }

        String shuffleKey = genShuffleKey(mainTableName, viewId, currentTableName, current2MainRelations);
        System.out.println(shuffleKey);
        System.out.println(System.currentTimeMillis());
    }
    /**
     * The relation string takes the form of the default, such as "vbeln=/project_one/vbak.vbeln";
     * CurationContext does the parsing.
     */
    public static String genShuffleKey(String mainTableName, String viewId, String currentTableName, String current2MainRelations) {
        // parse table relation
        Map<String, CurationContext.RelationExpression> expressionMap =
                CurationContext.RelationDefinition.toRelationExpressions(current2MainRelations);

        String shuffleKey = WanShuffleUtils.genShuffleKey(mainTableName, viewId,
                currentTableName, expressionMap);

        return shuffleKey;
    }
}
