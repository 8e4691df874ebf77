/*
 * Serializable bean describing a view: one view region path plus lists of main region paths,
 * relative region paths and view logic ids. Equality and hashing cover all four fields, so two
 * instances match only when each path matches and each list matches element by element and in the
 * same order.
 */
package com.draledor.adf.grid.view.domain;

import java.io.Serializable;
import java.util.List;

public class ViewMetaInfo implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 9203648136049822347L;

    private String viewRegionPath;

    private List<String> mainRegionPaths;

    private List<String> relativeRegionPaths;

    private List<String> viewLogicIds;

    public String getViewRegionPath() {
        return viewRegionPath;
    }

    public void setViewRegionPath(String viewRegionPath) {
        this.viewRegionPath = viewRegionPath;
    }

    public List<String> getMainRegionPaths() {
        return mainRegionPaths;
    }

    /**
     * The list reference is stored as given, so later changes to the caller's list change this
     * object's equals and hashCode results; avoid that while an instance sits in a hash-based
     * collection.
     */
    public void setMainRegionPaths(List<String> mainRegionPaths) {
        this.mainRegionPaths = mainRegionPaths;
    }

    public List<String> getRelativeRegionPaths() {
        return relativeRegionPaths;
    }

    public void setRelativeRegionPaths(List<String> relativeRegionPaths) {
        this.relativeRegionPaths = relativeRegionPaths;
    }

    public List<String> getViewLogicIds() {
        return viewLogicIds;
    }

    public void setViewLogicIds(List<String> viewLogicIds) {
        this.viewLogicIds = viewLogicIds;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0, and the fields are folded in the order main, relative, logic ids,
        // view path, with each step multiplying the running total by 31.
        result = prime * result + ((mainRegionPaths == null) ? 0 : mainRegionPaths.hashCode());
        result = prime * result + ((relativeRegionPaths == null) ? 0 : relativeRegionPaths.hashCode());
        result = prime * result + ((viewLogicIds == null) ? 0 : viewLogicIds.hashCode());
        result = prime * result + ((viewRegionPath == null) ? 0 : viewRegionPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance never equals an instance of a subclass.
        if (getClass() != obj.getClass())
            return false;
        ViewMetaInfo other = (ViewMetaInfo) obj;
        // A null field matches only another null field; a non-null one must equal the other's
        // field by its own equals.
        if (mainRegionPaths == null) {
            if (other.mainRegionPaths != null)
                return false;
        } else if (!mainRegionPaths.equals(other.mainRegionPaths))
            return false;
        if (relativeRegionPaths == null) {
            if (other.relativeRegionPaths != null)
                return false;
        } else if (!relativeRegionPaths.equals(other.relativeRegionPaths))
            return false;
        if (viewLogicIds == null) {
            if (other.viewLogicIds != null)
                return false;
        } else if (!viewLogicIds.equals(other.viewLogicIds))
            return false;
        if (viewRegionPath == null) {
            if (other.viewRegionPath != null)
                return false;
        } else if (!viewRegionPath.equals(other.viewRegionPath))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ViewMetaInfo [viewRegionPath=" + viewRegionPath + ", mainRegionPaths=" + mainRegionPaths + ", relativeRegionPaths=" + relativeRegionPaths
                + ", viewLogicIds=" + viewLogicIds + "]";
    }

}
