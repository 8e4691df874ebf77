package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Continue Element
 */
@XStreamAlias("continue")
public class ContinueElement {
}
