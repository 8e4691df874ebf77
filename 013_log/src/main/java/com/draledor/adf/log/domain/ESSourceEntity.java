package com.draledor.adf.log.domain;

/**
 * One hit of a search response: the log entry under its _source field; null until set.
 */
public class ESSourceEntity {

    private LogViewEntity _source;

    public LogViewEntity get_source() {
        return _source;
    }

    public void set_source(LogViewEntity _source) {
        this._source = _source;
    }

    @Override
    public String toString() {
        return "ESSourceEntity{" +
                "_source=" + _source +
                '}';
    }
}
