/*
 * Maps only the hits wrapper of a search response, so callers reach each hit through
 * getHits().getHits().
 */
package com.draledor.adf.log.domain;

public class ESResponseEntity {
    private ESHitsEntity hits;

    public ESHitsEntity getHits() {
        return hits;
    }

    public void setHits(ESHitsEntity hits) {
        this.hits = hits;
    }

    @Override
    public String toString() {
        return "ESResponseEntry{" +
                "hits=" + hits +
                '}';
    }
}
