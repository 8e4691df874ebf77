package com.draledor.adf.curation.logic;

import java.util.List;

/**
 * User logic of a curation (a definition's executionClassName): turns a batch of main-path rows
 * into view results. Needs a public no-arg constructor.
 */
public interface IEventProcessor {

	List<ViewResultItem> process(List<RawDataEvent> events);
}
