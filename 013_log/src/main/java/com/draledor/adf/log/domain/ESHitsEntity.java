/*
 * Carries the hits array of a search response as a list of ESSourceEntity objects, read and
 * replaced only through its accessors.
 */
package com.draledor.adf.log.domain;

import java.util.List;

public class ESHitsEntity {

    private List<ESSourceEntity> hits;

    public List<ESSourceEntity> getHits() {
        return hits;
    }

    public void setHits(List<ESSourceEntity> hits) {
        this.hits = hits;
    }

    @Override
    public String toString() {
        return "ESHitsEntry{" +
                "hits=" + hits +
                '}';
    }
}
