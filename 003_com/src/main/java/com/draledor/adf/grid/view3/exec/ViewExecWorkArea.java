/*
 * A raw HashMap of named entries, such as the "main" and "view" lists, plus a back-reference to
 * its owning ViewExecParams. Each fluent method passes this map to a ViewRuleExecHelper operation
 * and returns it, so rule code can chain fetchData, classify and buildField.
 */
package com.draledor.adf.grid.view3.exec;

import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class ViewExecWorkArea extends HashMap {
    ViewExecParams vep;

    public ViewExecParams getVep() {
        return vep;
    }

    public void setVep(ViewExecParams vep) {
        this.vep = vep;
    }
    public ViewExecWorkArea fetchData(String rawPath, String cond, String viewCol, String rawCol) {
        ViewRuleExecHelper.drl_FCFetchAndPrepareView(this, rawPath, cond, viewCol, rawCol);
        return this;
    }

    public ViewExecWorkArea classify(String classifier) {
        ViewRuleExecHelper.drl_classifyWa(this, classifier);
        return this;
    }

    public ViewExecWorkArea buildField(String fldName, String logic) {
        ViewRuleExecHelper.drl_buildNewColumn(this, fldName, logic);
        return this;
    }

}
