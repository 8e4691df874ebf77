/*
 * Declares an empty ComputingSession class in the actors package.
 */
package com.draledor.adf.curation.actors

class ComputingSession {

}
